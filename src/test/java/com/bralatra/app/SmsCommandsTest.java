package com.bralatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

public class SmsCommandsTest extends AppTest {

    private void customerWithLoan() throws InterruptedException {
        sms(ADMIN, "ADMIN REGISTER " + CUSTOMER + " Jane Wanjiru 12345678");
        sms(ADMIN, "ADMIN LOAN 1000 30 " + CUSTOMER);
    }

    /** An SMS-DELIVER PDU in GSM 7-bit, as the radio hands it to SMS_DELIVER receivers. */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        out.write(sender.length());
        out.write(0x81);
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(0);
        out.write(new byte[]{0x62, 0x21, 0x32, 0x11, 0x00, 0x00, 0x00}, 0, 7);
        out.write(text.length());
        int bits = 0, acc = 0;
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc & 0xFF);
        return out.toByteArray();
    }

    @Test
    public void incomingSmsIsAnsweredByReply() throws Exception {
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        deliver.putExtra("pdus", new Object[]{pdu(ADMIN, "ADMIN REGISTER " + CUSTOMER + " Jane Wanjiru 12345678")});
        deliver.putExtra("format", "3gpp");
        int before = sentCount();
        new SmsReceiver().onReceive(app, deliver);
        String reply = awaitReply(before, ADMIN);
        assertTrue(reply, reply.contains("Customer registered: Jane Wanjiru " + CUSTOMER));
        assertEquals(reply, Shadows.shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams().getText());
    }

    @Test
    public void adminLoanGivesTermsAndCustomerSeesBalanceAndSchedule() throws Exception {
        sms(ADMIN, "ADMIN REGISTER " + CUSTOMER + " Jane Wanjiru 12345678");
        String loan = sms(ADMIN, "ADMIN LOAN 1000 30 " + CUSTOMER);
        assertTrue(loan, loan.contains("Interest: KES 50.00") && loan.contains("Total due: KES 1,050.00"));
        String balance = sms(CUSTOMER, "balance");
        assertTrue(balance, balance.contains("Balance: KES 1,050.00"));
        String schedule = sms(CUSTOMER, "SCHEDULE");
        assertTrue(schedule, schedule.contains("5. ") && schedule.contains("KES 210.00 DUE"));
    }

    @Test
    public void repaymentGivesReceiptAndSettlesInstalmentsInOrder() throws Exception {
        customerWithLoan();
        String repay = sms(CUSTOMER, "REPAY 300");
        assertTrue(repay, repay.startsWith("Receipt T") && repay.contains("Balance: KES 750.00"));
        String schedule = sms(CUSTOMER, "SCHEDULE");
        assertTrue(schedule, schedule.contains("1. ") && schedule.contains("210.00 PAID") && schedule.contains("210.00 PART"));
        String full = sms(CUSTOMER, "REPAY 750");
        assertTrue(full, full.contains("Loan fully paid."));
        assertTrue(sms(CUSTOMER, "BALANCE").startsWith("Balance check failed. No loan record found"));
    }

    @Test
    public void statementListsLoanAndPayments() throws Exception {
        customerWithLoan();
        sms(CUSTOMER, "REPAY 200");
        String statement = sms(CUSTOMER, "STATEMENT");
        assertTrue(statement, statement.contains("Loan T") && statement.contains("KES 1,050.00")
                && statement.contains("Paid T") && statement.contains("Balance: KES 850.00") && statement.endsWith("Umoja Sacco"));
        assertTrue(sms("0799999999", "STATEMENT").startsWith("Statement unavailable"));
    }

    @Test
    public void helpAndUnknownCommands() throws Exception {
        assertTrue(sms(CUSTOMER, "HELP").startsWith("** SMS COMMANDS ***"));
        assertTrue(sms(ADMIN, "HELP").contains("*** ADMIN COMMANDS ***"));
        assertTrue(sms(CUSTOMER, "hello").startsWith("Welcome to Umoja Sacco."));
    }

    @Test
    public void unknownCustomerCannotBorrowOrPay() throws Exception {
        assertTrue(sms(ADMIN, "ADMIN LOAN 1000 30 " + CUSTOMER).contains("is not registered"));
        assertTrue(sms(CUSTOMER, "REPAY 100").startsWith("Payment failed. No loan record found"));
        customerWithLoan();
        assertTrue(sms(ADMIN, "ADMIN LOAN 500 30 " + CUSTOMER).contains("has a running loan"));
    }

    @Test
    public void topUpCarriesTheRunningBalance() throws Exception {
        assertTrue(sms(ADMIN, "ADMIN TOPUP 500 30 " + CUSTOMER).endsWith("Top-up failed."));
        customerWithLoan();
        String topUp = sms(ADMIN, "ADMIN TOPUP 500 30 " + CUSTOMER);
        assertTrue(topUp, topUp.contains("Previous balance: KES 1,050.00") && topUp.contains("Total due: KES 1,575.00"));
        assertTrue(sms(CUSTOMER, "BALANCE").contains("Balance: KES 1,575.00"));
    }

    @Test
    public void reverseRestoresTheBalanceOnce() throws Exception {
        customerWithLoan();
        String receipt = sms(CUSTOMER, "REPAY 1050").split("[ :]")[1];
        String reversed = sms(ADMIN, "ADMIN REVERSE " + receipt + " wrong account");
        assertTrue(reversed, reversed.contains("reversed") && reversed.contains("Loan balance: KES 1,050.00"));
        assertTrue(sms(CUSTOMER, "BALANCE").contains("Balance: KES 1,050.00"));
        assertTrue(sms(ADMIN, "ADMIN REVERSE " + receipt + " again").endsWith("Reversal failed."));
    }

    @Test
    public void historyAgentAndKpiReportTheBook() throws Exception {
        customerWithLoan();
        sms(CUSTOMER, "REPAY 400");
        String history = sms(ADMIN, "ADMIN HISTORY " + Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(history, history.contains("Collection: KES 400") && history.contains("Disbursement: KES 1,000") && history.contains("Net Cash Flow: KES -600"));
        assertTrue(sms(ADMIN, "ADMIN HISTORY 1999").contains("No history data found for 1999."));
        String agent = sms(ADMIN, "ADMIN AGENT admin 30");
        assertTrue(agent, agent.contains("New customers: 1") && agent.contains("Loans: 1 (KES 1,000.00)"));
        String kpi = sms(ADMIN, "ADMIN KPI 30");
        assertTrue(kpi, kpi.contains("Loan Portfolio: KES 650.00") && kpi.contains("Net Income: KES 50.00")
                && kpi.contains("Collection Rate: 38.10%") && kpi.contains("Cash Balance: KES -600.00"));
    }

    @Test
    public void healthReportsDatabaseAndDelivery() throws Exception {
        sms(CUSTOMER, "HELP");
        String health = sms(ADMIN, "ADMIN HEALTH");
        assertTrue(health, health.contains("Database: CONNECTED") && health.contains("SMS Delivery: 100.0%")
                && health.contains("Telegram: DISCONNECTED"));
    }

    @Test
    public void adminExpenseAndAssetAreRecorded() throws Exception {
        String expense = sms(ADMIN, "ADMIN EXPENSE 1500 Office rent");
        assertTrue(expense, expense.startsWith("OPERATIONAL ") && expense.contains("KES 1,500.00 Office rent"));
        String asset = sms(ADMIN, "ADMIN ASSET 20000 Laptop");
        assertTrue(asset, asset.startsWith("ASSET ") && asset.contains("KES 20,000.00 Laptop"));
        try (Cursor c = LoanManagementSystem.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT category, amount FROM expenses ORDER BY category", null)) {
            assertTrue(c.moveToNext() && c.getString(0).equals("ASSET") && c.getDouble(1) == 20000);
            assertTrue(c.moveToNext() && c.getString(0).equals("OPERATIONAL") && c.getDouble(1) == 1500);
            assertTrue(c.isLast());
        }
    }

    @Test
    public void adminCommandsNeedTheAdminPhone() throws Exception {
        assertTrue(sms(CUSTOMER, "ADMIN HEALTH").contains("Access denied"));
    }

    @Test
    public void basicPackageExpiredLicenceAndDisabledUssdRefuseCommands() throws Exception {
        settings("ussd = '1'");
        assertTrue(sms(CUSTOMER, "BALANCE").contains("USSD service is disabled by Admin"));
        settings("abuja = 'basic'");
        assertTrue(sms(CUSTOMER, "BALANCE").contains("not subscribed to Premium"));
        assertTrue(sms(ADMIN, "ADMIN HEALTH").contains("upgrade to Premium package"));
        settings("shut_down = ?", System.currentTimeMillis() - 60_000);
        assertTrue(sms(CUSTOMER, "BALANCE").startsWith("Sevice unavailable"));
        assertTrue(sms(ADMIN, "ADMIN HEALTH").startsWith("License expired"));
    }
}

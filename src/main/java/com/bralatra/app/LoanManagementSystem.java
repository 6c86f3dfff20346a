package com.bralatra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class LoanManagementSystem extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "loan_management.db";
    private static final int DAY_MS = 24 * 60 * 60 * 1000;
    public static final NumberFormat currencyFormat = new DecimalFormat("#,##0.00");
    private static volatile LoanManagementSystem instance;
    private final Context context;

    private LoanManagementSystem(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    public static LoanManagementSystem getInstance(Context context) {
        if (instance == null) {
            synchronized (LoanManagementSystem.class) {
                if (instance == null) {
                    instance = new LoanManagementSystem(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE customers (phone TEXT PRIMARY KEY, name TEXT, id_number TEXT, agent_id TEXT, branch_id TEXT, created_at INTEGER)");
        // A top-up closes the running loan and carries its balance into a new one
        db.execSQL("CREATE TABLE loans (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, principal REAL, interest_rate REAL, interest REAL, carried REAL, total_due REAL, paid REAL DEFAULT 0, term_days INTEGER, start_date INTEGER, due_date INTEGER, status TEXT, reference TEXT, agent_id TEXT, branch_id TEXT, is_top_up INTEGER)");
        db.execSQL("CREATE TABLE repayments (receipt TEXT PRIMARY KEY, loan_id INTEGER, phone TEXT, amount REAL, agent_id TEXT, branch_id TEXT, created_at INTEGER, reversed INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE expenses (reference TEXT PRIMARY KEY, amount REAL, description TEXT, category TEXT, agent_id TEXT, branch_id TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE reversals (receipt TEXT PRIMARY KEY, reason TEXT, agent_id TEXT, amount REAL, created_at INTEGER)");
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, org_name TEXT DEFAULT '', org_id TEXT DEFAULT '', branch_id TEXT DEFAULT 'MAIN', agent_id TEXT DEFAULT 'ADMIN', admin TEXT, monitor TEXT, currency TEXT DEFAULT 'KES', ussd TEXT DEFAULT '0', abuja TEXT DEFAULT 'basic', shut_down INTEGER DEFAULT 0)");
        db.execSQL("INSERT INTO settings (id) VALUES (1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public interface LoanCallback {
        void onSuccess(LoanCreationResult result);

        void onError(String error);
    }

    public interface RepaymentCallback {
        void onSuccess(RepaymentResult result);

        void onError(String error);
    }

    public interface RepaymentScheduleCallback {
        void onSuccess(RepaymentScheduleResult result);

        void onError(String error);
    }

    public interface CustomerStatementCallback {
        void onSuccess(CustomerStatement result);

        void onError(CustomerStatement result);
    }

    public interface AgentPerformanceCallback {
        void onSuccess(AgentPerformance performance);

        void onError(String error);
    }

    public interface ExpenseCallback {
        void onSuccess(ExpenseResult result);

        void onError(String error);
    }

    public interface HistoryCallback {
        void onSuccess(List<MonthlyHistory> history);

        void onError(String error);
    }

    public interface TransactionReversalCallback {
        void onSuccess(TransactionReversalResult result);

        void onError(String error);
    }

    public static class LoanApplication {
        public String phoneNumber, reference, agentId, branchId;
        public double loanAmount, interestRate;
        public int termDays;
        public boolean isTopUp;
    }

    public static class ExpenseRecord {
        public double amount;
        public String description, category, agentId, branchId;
    }

    public static class LoanCreationResult {
        public String smsMessage;
    }

    public static class RepaymentResult {
        public String smsMessage;
    }

    public static class RepaymentScheduleResult {
        public String smsMessage;
    }

    public static class ExpenseResult {
        public String smsMessage;
    }

    public static class TransactionReversalResult {
        public String smsMessage;
    }

    public static class MonthlyHistory {
        public String month;
        public double collection, disbursement;
    }

    public static class CustomerStatement {
        public String errorMessage, name, phone;
        public double balance;
        public final List<String> lines = new ArrayList<>();

        public String toSMS(String orgName) {
            StringBuilder sms = new StringBuilder("STATEMENT ").append(name).append(" ").append(phone).append("\n");
            for (String line : lines) sms.append(line).append("\n");
            return sms.append("Balance: KES ").append(currencyFormat.format(balance)).append("\n\n").append(orgName).toString();
        }
    }

    public static class AgentPerformance {
        public String agentId;
        public int customers, loans, repayments;
        public double disbursed, collected;

        public String toSMS() {
            return "Agent: " + agentId + "\n" +
                    "New customers: " + customers + "\n" +
                    "Loans: " + loans + " (KES " + currencyFormat.format(disbursed) + ")\n" +
                    "Repayments: " + repayments + " (KES " + currencyFormat.format(collected) + ")";
        }
    }

    public void createCustomerOnly(String phone, String name, String idNumber, String agentId, String branchId,
                                   long createdAt, LoanCallback callback) {
        ContentValues values = new ContentValues();
        values.put("phone", phone);
        values.put("name", name);
        values.put("id_number", idNumber);
        values.put("agent_id", agentId);
        values.put("branch_id", branchId);
        values.put("created_at", createdAt);
        if (getWritableDatabase().insert("customers", null, values) == -1) {
            callback.onError("Customer " + phone + " is already registered");
            return;
        }
        LoanCreationResult result = new LoanCreationResult();
        result.smsMessage = "Customer registered: " + name + " " + phone + " ID " + idNumber + " on " + format(createdAt);
        callback.onSuccess(result);
    }

    public void createCustomerLoan(LoanApplication application, LoanCallback callback) {
        String name = customerName(application.phoneNumber);
        if (name == null) {
            callback.onError("Customer " + application.phoneNumber + " is not registered");
            return;
        }
        long[] loan = activeLoan(application.phoneNumber);
        if (loan != null && !application.isTopUp) {
            callback.onError("Customer " + application.phoneNumber + " has a running loan");
            return;
        }
        double carried = 0;
        if (loan != null) {
            carried = balance(loan[0]);
            getWritableDatabase().execSQL("UPDATE loans SET status = 'TOPPED_UP' WHERE id = ?", new Object[]{loan[0]});
        }
        long now = System.currentTimeMillis();
        double interest = application.loanAmount * application.interestRate / 100;
        double totalDue = carried + application.loanAmount + interest;
        long dueDate = now + (long) application.termDays * DAY_MS;
        ContentValues values = new ContentValues();
        values.put("phone", application.phoneNumber);
        values.put("principal", application.loanAmount);
        values.put("interest_rate", application.interestRate);
        values.put("interest", interest);
        values.put("carried", carried);
        values.put("total_due", totalDue);
        values.put("term_days", application.termDays);
        values.put("start_date", now);
        values.put("due_date", dueDate);
        values.put("status", "ACTIVE");
        values.put("reference", application.reference);
        values.put("agent_id", application.agentId);
        values.put("branch_id", application.branchId);
        values.put("is_top_up", application.isTopUp ? 1 : 0);
        getWritableDatabase().insert("loans", null, values);
        LoanCreationResult result = new LoanCreationResult();
        result.smsMessage = (application.isTopUp ? "Loan top-up " : "Loan ") + application.reference + " issued to " + name +
                "\nAmount: KES " + currencyFormat.format(application.loanAmount) +
                "\nInterest: KES " + currencyFormat.format(interest) +
                (carried > 0 ? "\nPrevious balance: KES " + currencyFormat.format(carried) : "") +
                "\nTotal due: KES " + currencyFormat.format(totalDue) +
                "\nDue date: " + format(dueDate);
        callback.onSuccess(result);
    }

    public void topUpLoan(String phone, double amount, int days, String agentId, String branchId, LoanCallback callback) {
        long[] loan = activeLoan(phone);
        if (loan == null) {
            callback.onError("No running loan for " + phone);
            return;
        }
        LoanApplication application = new LoanApplication();
        application.phoneNumber = phone;
        application.loanAmount = amount;
        application.termDays = days;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT interest_rate FROM loans WHERE id = ?", new String[]{String.valueOf(loan[0])})) {
            c.moveToFirst();
            application.interestRate = c.getDouble(0);
        }
        application.reference = TransactionIdGenerator.getInstance(context).generateTransactionId();
        application.agentId = agentId;
        application.branchId = branchId;
        application.isTopUp = true;
        createCustomerLoan(application, callback);
    }

    public void receiveLoanRepayment(String phone, double amount, String agentId, String branchId, RepaymentCallback callback) {
        long[] loan = activeLoan(phone);
        if (loan == null) {
            callback.onError("No running loan for " + phone);
            return;
        }
        String receipt = TransactionIdGenerator.getInstance(context).generateTransactionId();
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("receipt", receipt);
        values.put("loan_id", loan[0]);
        values.put("phone", phone);
        values.put("amount", amount);
        values.put("agent_id", agentId);
        values.put("branch_id", branchId);
        values.put("created_at", now);
        db.insert("repayments", null, values);
        db.execSQL("UPDATE loans SET paid = paid + ? WHERE id = ?", new Object[]{amount, loan[0]});
        double balance = balance(loan[0]);
        if (balance <= 0) {
            db.execSQL("UPDATE loans SET status = 'CLOSED' WHERE id = ?", new Object[]{loan[0]});
        }
        RepaymentResult result = new RepaymentResult();
        result.smsMessage = "Receipt " + receipt + ": KES " + currencyFormat.format(amount) + " received on " + format(now) +
                "\nBalance: KES " + currencyFormat.format(Math.max(balance, 0)) +
                (balance <= 0 ? "\nLoan fully paid." : "\nDue date: " + format(loan[1]));
        callback.onSuccess(result);
    }

    /**
     * Weekly instalments over the term; payments settle them in order.
     */
    public void getCustomerRepaymentSchedule(String phone, RepaymentScheduleCallback callback) {
        long[] loan = activeLoan(phone);
        if (loan == null) {
            callback.onError("No running loan for " + phone);
            return;
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT total_due, paid, term_days, start_date, reference FROM loans WHERE id = ?",
                new String[]{String.valueOf(loan[0])})) {
            c.moveToFirst();
            double totalDue = c.getDouble(0), paid = c.getDouble(1);
            int termDays = c.getInt(2);
            int count = Math.max(1, (termDays + 6) / 7);
            double instalment = totalDue / count;
            StringBuilder sms = new StringBuilder("Loan ").append(c.getString(4)).append(" for ").append(customerName(phone))
                    .append("\nTotal: KES ").append(currencyFormat.format(totalDue))
                    .append("\nPaid: KES ").append(currencyFormat.format(paid))
                    .append("\nBalance: KES ").append(currencyFormat.format(totalDue - paid)).append("\n");
            double covered = paid;
            for (int i = 1; i <= count; i++) {
                long due = c.getLong(3) + (long) Math.min(i * 7, termDays) * DAY_MS;
                String state = covered >= instalment - 0.005 ? "PAID" : covered > 0 ? "PART" : "DUE";
                covered -= instalment;
                sms.append(i).append(". ").append(format(due)).append(" KES ").append(currencyFormat.format(instalment))
                        .append(" ").append(state).append("\n");
            }
            RepaymentScheduleResult result = new RepaymentScheduleResult();
            result.smsMessage = sms.toString().trim();
            callback.onSuccess(result);
        }
    }

    public void getCustomerStatement(String phone, Date start, Date end, CustomerStatementCallback callback) {
        CustomerStatement statement = new CustomerStatement();
        statement.phone = phone;
        statement.name = customerName(phone);
        if (statement.name == null) {
            statement.errorMessage = "Customer " + phone + " is not registered";
            callback.onError(statement);
            return;
        }
        String[] args = {phone, String.valueOf(start.getTime()), String.valueOf(end.getTime())};
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT start_date, 'Loan ' || reference, principal + interest FROM loans WHERE phone = ? AND start_date BETWEEN ? AND ?" +
                        " UNION ALL SELECT created_at, 'Paid ' || receipt || CASE reversed WHEN 1 THEN ' (reversed)' ELSE '' END, -amount" +
                        " FROM repayments WHERE phone = ? AND created_at BETWEEN ? AND ? ORDER BY 1",
                new String[]{args[0], args[1], args[2], args[0], args[1], args[2]})) {
            while (c.moveToNext()) {
                statement.lines.add(format(c.getLong(0)) + " " + c.getString(1) + " KES " + currencyFormat.format(Math.abs(c.getDouble(2))));
            }
        }
        long[] loan = activeLoan(phone);
        statement.balance = loan == null ? 0 : balance(loan[0]);
        callback.onSuccess(statement);
    }

    public void getAgentPerformance(String agentId, Date start, Date end, AgentPerformanceCallback callback) {
        AgentPerformance performance = new AgentPerformance();
        performance.agentId = agentId;
        String[] args = {agentId, String.valueOf(start.getTime()), String.valueOf(end.getTime())};
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM customers WHERE agent_id = ? COLLATE NOCASE AND created_at BETWEEN ? AND ?", args)) {
            c.moveToFirst();
            performance.customers = c.getInt(0);
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(principal) FROM loans WHERE agent_id = ? COLLATE NOCASE AND start_date BETWEEN ? AND ?", args)) {
            c.moveToFirst();
            performance.loans = c.getInt(0);
            performance.disbursed = c.getDouble(1);
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(amount) FROM repayments WHERE agent_id = ? COLLATE NOCASE AND reversed = 0 AND created_at BETWEEN ? AND ?", args)) {
            c.moveToFirst();
            performance.repayments = c.getInt(0);
            performance.collected = c.getDouble(1);
        }
        callback.onSuccess(performance);
    }

    public void recordExpense(ExpenseRecord record, ExpenseCallback callback) {
        String reference = TransactionIdGenerator.getInstance(context).generateTransactionId();
        ContentValues values = new ContentValues();
        values.put("reference", reference);
        values.put("amount", record.amount);
        values.put("description", record.description);
        values.put("category", record.category);
        values.put("agent_id", record.agentId);
        values.put("branch_id", record.branchId);
        values.put("created_at", System.currentTimeMillis());
        if (getWritableDatabase().insert("expenses", null, values) == -1) {
            callback.onError("Expense not saved");
            return;
        }
        ExpenseResult result = new ExpenseResult();
        result.smsMessage = record.category + " " + reference + ": KES " + currencyFormat.format(record.amount) + " " + record.description;
        callback.onSuccess(result);
    }

    public void getYearlyHistory(String branchId, String agentId, int year, HistoryCallback callback) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        long start = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, 1);
        callback.onSuccess(history(branchId, agentId, start, calendar.getTimeInMillis() - 1));
    }

    public void getAllTimeHistory(String branchId, String agentId, HistoryCallback callback) {
        callback.onSuccess(history(branchId, agentId, 0, Long.MAX_VALUE));
    }

    /**
     * Months with activity, oldest first; a null branch or agent means all of them.
     */
    private List<MonthlyHistory> history(String branchId, String agentId, long start, long end) {
        String filter = " BETWEEN ? AND ? AND (? = '' OR branch_id = ?) AND (? = '' OR agent_id = ?)";
        branchId = branchId == null ? "" : branchId;
        agentId = agentId == null ? "" : agentId;
        String[] args = {String.valueOf(start), String.valueOf(end), branchId, branchId, agentId, agentId,
                String.valueOf(start), String.valueOf(end), branchId, branchId, agentId, agentId};
        List<MonthlyHistory> history = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT strftime('%Y-%m', at / 1000, 'unixepoch', 'localtime') AS month, TOTAL(collection), TOTAL(disbursement) FROM (" +
                        "SELECT start_date AS at, 0 AS collection, principal AS disbursement FROM loans WHERE start_date" + filter +
                        " UNION ALL SELECT created_at, amount, 0 FROM repayments WHERE reversed = 0 AND created_at" + filter +
                        ") GROUP BY month ORDER BY month", args)) {
            while (c.moveToNext()) {
                MonthlyHistory record = new MonthlyHistory();
                record.month = c.getString(0);
                record.collection = c.getDouble(1);
                record.disbursement = c.getDouble(2);
                history.add(record);
            }
        }
        return history;
    }

    public void reverseTransaction(String receipt, String reason, String agentId, TransactionReversalCallback callback) {
        SQLiteDatabase db = getWritableDatabase();
        long loanId;
        double amount;
        try (Cursor c = db.rawQuery("SELECT loan_id, amount FROM repayments WHERE receipt = ? COLLATE NOCASE AND reversed = 0", new String[]{receipt})) {
            if (!c.moveToFirst()) {
                callback.onError("Receipt " + receipt + " not found or already reversed");
                return;
            }
            loanId = c.getLong(0);
            amount = c.getDouble(1);
        }
        long now = System.currentTimeMillis();
        db.execSQL("UPDATE repayments SET reversed = 1 WHERE receipt = ? COLLATE NOCASE", new Object[]{receipt});
        db.execSQL("UPDATE loans SET paid = paid - ?, status = CASE status WHEN 'CLOSED' THEN 'ACTIVE' ELSE status END WHERE id = ?",
                new Object[]{amount, loanId});
        db.execSQL("INSERT INTO reversals (receipt, reason, agent_id, amount, created_at) VALUES (?, ?, ?, ?, ?)",
                new Object[]{receipt.toUpperCase(Locale.US), reason, agentId, amount, now});
        TransactionReversalResult result = new TransactionReversalResult();
        result.smsMessage = "Receipt " + receipt.toUpperCase(Locale.US) + " of KES " + currencyFormat.format(amount) +
                " reversed on " + format(now) + ". Reason: " + reason + "\nLoan balance: KES " + currencyFormat.format(balance(loanId));
        callback.onSuccess(result);
    }

    public boolean isHealthy() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1", null)) {
            return c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a backup as written by the backup worker: a 12-byte IV, then AES/GCM ciphertext with its tag,
     * under the AndroidKeyStore key ReportBackupWorker_EncryptionKey.
     */
    public void decryptFile(File encFile, File outFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey("ReportBackupWorker_EncryptionKey", null);
        if (key == null) {
            throw new Exception("Encryption key not found. Cannot decrypt backup.");
        }
        try (InputStream in = new FileInputStream(encFile); OutputStream out = new FileOutputStream(outFile)) {
            byte[] iv = new byte[12];
            if (in.read(iv) != iv.length) {
                throw new IllegalArgumentException("Invalid encrypted data");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            out.write(cipher.doFinal(in.readAllBytes()));
        }
    }

    /**
     * Returns {id, due date} of the customer's running loan, or null.
     */
    private long[] activeLoan(String phone) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, due_date FROM loans WHERE phone = ? AND status = 'ACTIVE' ORDER BY id DESC LIMIT 1", new String[]{phone})) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        }
    }

    private double balance(long loanId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT total_due - paid FROM loans WHERE id = ?", new String[]{String.valueOf(loanId)})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    private String customerName(String phone) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM customers WHERE phone = ?", new String[]{phone})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String format(long time) {
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date(time));
    }
}

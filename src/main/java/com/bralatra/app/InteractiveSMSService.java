package com.bralatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.telephony.SmsManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InteractiveSMSService {
    private static final String TAG = "InteractiveSMSService";
    private static final String SYSTEM_SHORT_CODE = "USSD";
    private static final int MAX_SMS_LENGTH = 160;
    private static volatile InteractiveSMSService instance;
    private final Context context;
    private final LoanManagementSystem loanSystem;
    private final SmsManager smsManager;
    private final ExecutorService smsExecutor;
    private SimpleDateFormat datetimeFormat;
    private SettingsManager settingsManager;
    private SMSTracker smsTracker;
    private SMSBotService smsService;
    // Command patterns (USSD format)
    private static final Pattern REGISTER_PATTERN = Pattern.compile(
            "REGISTER\\s+(.+)\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOAN_APPLY_PATTERN = Pattern.compile(
            "LOAN\\s+(\\d+(?:\\.\\d+)?)\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REPAY_PATTERN = Pattern.compile(
            "REPAY\\s+(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BALANCE_PATTERN = Pattern.compile(
            "BALANCE", Pattern.CASE_INSENSITIVE);
    private static final Pattern STATEMENT_PATTERN = Pattern.compile(
            "STATEMENT", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCHEDULE_PATTERN = Pattern.compile(
            "SCHEDULE", Pattern.CASE_INSENSITIVE);
    private static final Pattern HELP_PATTERN = Pattern.compile(
            "HELP", Pattern.CASE_INSENSITIVE);
    // Admin command patterns
    private static final Pattern ADMIN_REGISTER_PATTERN = Pattern.compile(
            "ADMIN\\s+REGISTER\\s+(\\S+)\\s+(.+)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_LOAN_PATTERN = Pattern.compile(
            "ADMIN\\s+LOAN\\s+(\\d+(?:\\.\\d+)?)\\s+(\\d+)\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_TOPUP_PATTERN = Pattern.compile(
            "ADMIN\\s+TOPUP\\s+(\\d+(?:\\.\\d+)?)\\s+(\\d+)\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_HISTORY_PATTERN = Pattern.compile(
            "ADMIN\\s+HISTORY(?:\\s+(\\d{4}))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_AGENT_PATTERN = Pattern.compile(
            "ADMIN\\s+AGENT\\s+(\\S+)\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_REVERSE_PATTERN = Pattern.compile(
            "ADMIN\\s+REVERSE\\s+(\\w+)\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_HEALTH_PATTERN = Pattern.compile(
            "ADMIN\\s+HEALTH", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_KPI_PATTERN = Pattern.compile(
            "ADMIN\\s+KPI\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_EXPENSE_PATTERN = Pattern.compile(
            "ADMIN\\s+EXPENSE\\s+(\\d+(?:\\.\\d+)?)\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_ASSET_PATTERN = Pattern.compile(
            "ADMIN\\s+ASSET\\s+(\\d+(?:\\.\\d+)?)\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_TEST_CUSTOMER_PATTERN = Pattern.compile(
            "ADMIN\\s+TEST\\s+CUSTOMER\\s+(\\S+)\\s+(.+)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_TEST_BULK_PATTERN = Pattern.compile(
            "ADMIN\\s+TEST\\s+BULK\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADMIN_CLEAR_DATA_PATTERN = Pattern.compile(
            "ADMIN\\s+CLEAR\\s+DATA", Pattern.CASE_INSENSITIVE);

    private InteractiveSMSService(Context context) {
        this.context = context.getApplicationContext();
        this.loanSystem = LoanManagementSystem.getInstance(context);
        this.smsManager = SmsManager.getDefault();
        this.smsExecutor = Executors.newFixedThreadPool(4);
        this.settingsManager = SettingsManager.getInstance(context);
        this.smsTracker = SMSTracker.getInstance(context);
        this.datetimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ssa", Locale.getDefault());
        smsService = SMSBotService.getInstance(context);
        logToFile("SMS Interactive Service initialized successfully");
    }

    public static InteractiveSMSService getInstance(Context context) {
        if (instance == null) {
            synchronized (InteractiveSMSService.class) {
                if (instance == null) {
                    instance = new InteractiveSMSService(context);
                }
            }
        }

        return instance;
    }

    public void processIncomingSMS(Intent intent) {
        String sender = intent.getStringExtra("sender");
        String message = intent.getStringExtra("message");

        if (sender == null || message == null) {
            logToFile("Invalid intent - missing sender or message");
            return;
        }

        final String finalSender = extractPhoneNumber(sender);
        final String finalMessage = message.trim();

        logToFile("Processing SMS from " + finalSender + ": " + finalMessage);

        smsExecutor.execute(() -> {
            try {
                String response = processSMSMessage(finalSender, finalMessage);
                sendSMSResponse(finalSender, response);
                logToFile("Successfully processed SMS for " + finalSender);
            } catch (Exception e) {
                logToFile("Error processing SMS for " + finalSender + ": " + e.getMessage());
                sendSMSResponse(finalSender, "System error. Please try again later.");
            }
        });
    }

    private String processSMSMessage(String sender, String message) {
        String upperMessage = message.toUpperCase();

        try {
            // Auto subscription checker
            Settings settings = settingsManager.getSettings();
            long subscriptionStatus = settings.getShutDown();
            String smsBot = settings.getAbuja();
            settings.getMonitor();
            String ussd = settings.getUSSD();

            // Admin commands have their own licence, package and USSD checks
            if (upperMessage.startsWith("ADMIN")) {
                if (subscriptionStatus != 0 && System.currentTimeMillis() > subscriptionStatus) {
                    // Licence expired: reply with a warning instead of running the command
                    String adminWarning = "License expired " + StatusMonitorService.getTimeAgo(subscriptionStatus) +
                            ". Please pay to continue using service.";

                    if (smsBot.equals("basic")) {
                        adminWarning += " If you upgrade to Premium today:\n\n" +
                                "• Automatic MPESA repayments\n" +
                                "• Customer SMS queries\n" +
                                "• Admin SMS commands\n" +
                                "• Log and backup to Telegram\n\n" +
                                "Refer 5 customers to earn free Premium subscription. Call +254700000000.";
                    } else if (smsBot.equals("premium")) {
                        adminWarning += " If you upgrade to Enterprise today:\n\n" +
                                "• AI Financial Analyst\n" +
                                "• Transaction API\n" +
                                "• Cash Flow statement\n" +
                                "• Income statement\n" +
                                "• Transaction Ledger report\n" +
                                "• Balance Sheet report\n" +
                                "• Trial Balance report\n\n" +
                                "Refer 8 customers to earn free Enterprise subscription. Call +254700000000.";
                    }

                    return adminWarning;
                }

                // Check SMS BOT subscription for admin (allow enterprise + premium)
                if (smsBot.equals("basic")) {
                    return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                            ". Please upgrade to Premium package to use this service.";
                }

                // Check USSD subscription for admin
                if (ussd != null && ussd.equals("1")) {
                    return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                            ". USSD service is disabled. Please enable from console.";
                }

                return processAdminCommand(sender, message, settings);
            }

            // Check licence expiry (blocks customer commands if expired)
            if (subscriptionStatus != 0 && System.currentTimeMillis() > subscriptionStatus) {
                return "Sevice unavailable on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". Contact " + settings.getOrgName() + " direct on call.";
            }

            // Check SMS BOT subscription for customer commands (allow enterprise + premium)
            if (smsBot.equals("basic")) {
                return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". Organization not subscribed to Premium feature.";
            }

            // Check USSD subscription for customer commands
            if (ussd != null && ussd.equals("1")) {
                return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". USSD service is disabled by Admin. Please enable from console.";
            }

            // Route customer commands
            if (REPAY_PATTERN.matcher(message).matches()) {
                return processRepayment(sender, message, settings);
            } else if (BALANCE_PATTERN.matcher(upperMessage).matches()) {
                return processBalanceCommand(sender, settings);
            } else if (STATEMENT_PATTERN.matcher(upperMessage).matches()) {
                return processStatementRequest(sender, settings);
            } else if (SCHEDULE_PATTERN.matcher(upperMessage).matches()) {
                return processScheduleRequest(sender, settings);
            } else if (HELP_PATTERN.matcher(upperMessage).matches()) {
                return getHelpMessage(sender, settings);
            } else {
                return getInvalidCommandMessage();
            }

        } catch (Exception e) {
            logToFile("Command processing error for " + sender + ": " + e.getMessage());
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Error processing command. Contact us on call.";
        }
    }

    private String awaitResponse(CountDownLatch latch, String[] response, String action) {
        try {
            if (!latch.await(30, TimeUnit.SECONDS)) {
                return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". " + action + " timeout. Please try again.";
            }
            return response[0] != null ? response[0] : "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". " + action + " failed. Please try again.";
        } catch (InterruptedException e) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". " + action + " interrupted. Please try again.";
        }
    }

    private double calculateInterestRate(double amount, int days) {
        double baseRate = amount < 1000 ? 7.0 : 5.0;
        double termAdjustment = days < 30 ? 1.0 : 0;
        double rate = baseRate + termAdjustment;
        if (days > 90) rate -= 1.0;
        return Math.min(rate, 12.0);
    }

    private String extractPhoneNumber(String fullAddress) {
        if(fullAddress==null){
            return "Unknown";
        }
        return fullAddress.replaceAll("[^\\d+]", "");
    }

    private String formatHistoryResponse(List<LoanManagementSystem.MonthlyHistory> history,
                                         String period, Settings settings) {
        if (history == null || history.isEmpty()) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". No history data found for " + period;
        }

        StringBuilder response = new StringBuilder();
        response.append("📈 ").append(period).append("\n\n");

        double totalDisbursement = 0;
        double totalCollection = 0;

        for (LoanManagementSystem.MonthlyHistory record : history) {
            // Skip null records to prevent NullPointerException
            if (record == null) continue;

            double collection = record.collection;
            double disbursement = record.disbursement;
            String month = record.month;

            response.append(month).append(":\n")
                    .append("Collection: KES ").append(String.format("%,.0f", collection)).append("\n")
                    .append("Disbursement: KES ").append(String.format("%,.0f", disbursement)).append("\n")
                    .append("Net: KES ").append(String.format("%,.0f", collection - disbursement)).append("\n\n");

            totalCollection += collection;
            totalDisbursement += disbursement;
        }

        response.append("TOTALS:\n")
                .append("Collection: KES ").append(String.format("%,.0f", totalCollection)).append("\n")
                .append("Disbursement: KES ").append(String.format("%,.0f", totalDisbursement)).append("\n")
                .append("Net Cash Flow: KES ").append(String.format("%,.0f", totalCollection - totalDisbursement)).append("\n\n")
                .append(datetimeFormat.format(System.currentTimeMillis())).append("\n");
        response.append(settings.getOrgName());
        return response.toString();
    }

    private String getAdminHelpMessage(Settings settings) {
        return "*** ADMIN COMMANDS ***\n" +
                "ADMIN REGISTER phone name id - Register customer\n" +
                "ADMIN LOAN amount days phone - Create loan\n" +
                "ADMIN TOPUP amount days phone - Top-up loan\n" +
                "ADMIN REPAY amount phone - Repay loan\n" +
                "ADMIN HISTORY year - Report by month\n" +
                "ADMIN AGENT agentId days - Agent performance\n" +
                "ADMIN REVERSE receipt reason - Reverse transaction\n" +
                "ADMIN HEALTH - System health\n" +
                "ADMIN KPI days - Performance metrics\n" +
                "ADMIN WITHDRAW amount phone - Withdraw member share\n" +
                "ADMIN DEPOSIT amount phone - Deposit memeber savings\n\n" +
                settings.getOrgName();
    }

    private String getHelpMessage(String phone, Settings settings) {
        StringBuilder help = new StringBuilder();
        help.append("** SMS COMMANDS ***\n")
                .append("BALANCE - Check balance\n")
                .append("STATEMENT - Mini statement\n")
                .append("SCHEDULE - Payment schedule\n\n")
                .append(settings.getOrgName());

        // Show admin commands if user is admin
        if (isAdminUser(phone)) {
            help.append("*** ADMIN COMMANDS ***\n")
                    .append("ADMIN REGISTER phone name id\n")
                    .append("ADMIN LOAN amount days phone\n")
                    .append("ADMIN TOPUP amount days phone\n")
                    .append("ADMIN REPAY amount phone\n")
                    .append("ADMIN HISTORY year\n")
                    .append("ADMIN AGENT agentId days\n")
                    .append("ADMIN REVERSE receipt reason\n")
                    .append("ADMIN HEALTH\n")
                    .append("ADMIN KPI days\n")
                    .append("ADMIN WITHDRAW amount phone\n")
                    .append("ADMIN DEPOSIT amount phone\n\n")
                    .append(settings.getOrgName());
        }

        return help.toString();
    }

    private String getInvalidCommandMessage() {
        Settings settings = settingsManager.getSettings();
        return "Welcome to " + settings.getOrgName() +
                ". Today is " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                ". Send HELP for available commands.";
    }

    private boolean isAdminUser(String phone) {
        Settings settings = settingsManager.getSettings();
        String adminPhone = sanitizePhoneNumber(settings.getAdmin());
        if (adminPhone == null) {
            return false;
        }
        return adminPhone.equals(phone);
    }

    private void logToFile(String message) {
    }

    public static String printFormattedSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unitIndex = 0;
        double fileSize = size;
        while (fileSize >= 1024 && unitIndex < units.length - 1) {
            fileSize /= 1024;
            unitIndex++;
        }
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(fileSize) + " " + units[unitIndex];
    }

    private String processAdminAgentStats(String message, Settings settings) {
        Matcher matcher = ADMIN_AGENT_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return getAdminHelpMessage(settings);
        }

        String agentId = matcher.group(1);
        int days = Integer.parseInt(matcher.group(2));

        if (days <= 0) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Invalid number of days.";
        }

        Calendar endTime = Calendar.getInstance();
        Date endDate = endTime.getTime();
        endTime.add(Calendar.DAY_OF_YEAR, -days);
        Date startDate = endTime.getTime();

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.getAgentPerformance(agentId, startDate, endDate, new LoanManagementSystem.AgentPerformanceCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.AgentPerformance performance) {
                response[0] = "PERFORMANCE LAST " + days + " DAY" + (days == 1 ? "" : "S") + "\n" +
                        performance.toSMS();
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Agent stats failed: " + error);
                response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". Agent stats failed.";
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Agent statistics");
    }

    private String processAdminAssetPurchase(String message, Settings settings) {
        try {
            String[] parts = message.split("\\s+", 4);
            if (parts.length < 4) return getAdminHelpMessage(settings);

            double amount = Double.parseDouble(parts[2]);
            String description = parts[3];

            LoanManagementSystem.ExpenseRecord record = new LoanManagementSystem.ExpenseRecord();
            record.amount = amount;
            record.description = description;
            record.category = "ASSET";
            record.agentId = "ADMIN";
            record.branchId = settings.getBranchId().toUpperCase();

            final CountDownLatch latch = new CountDownLatch(1);
            final String[] response = {null};

            loanSystem.recordExpense(record, new LoanManagementSystem.ExpenseCallback() {
                @Override
                public void onSuccess(LoanManagementSystem.ExpenseResult result) {
                    response[0] = result.smsMessage;
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    logToFile("Asset failed: " + error);
                    response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                            ". Asset record failed.";
                    latch.countDown();
                }
            });

            return awaitResponse(latch, response, "Asset recording");

        } catch (Exception e) {
            return getAdminHelpMessage(settings);
        }
    }

    private String processAdminCommand(String phone, String message, Settings settings) {
        String sanitizedPhone = sanitizePhoneNumber(phone);
        if (sanitizedPhone == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        if (!isAdminUser(sanitizedPhone)) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Access denied. Admin privileges required.";
        }

        String upperMessage = message.toUpperCase();
        logToFile("Processing admin command: " + message);

        try {
            if (ADMIN_REGISTER_PATTERN.matcher(message).matches()) {
                return processAdminRegistration(message, settings);
            } else if (ADMIN_LOAN_PATTERN.matcher(message).matches()) {
                return processAdminLoan(message, settings);
            } else if (ADMIN_TOPUP_PATTERN.matcher(message).matches()) {
                return processTopUpLoan(message, settings);
            } else if (ADMIN_HISTORY_PATTERN.matcher(message).matches()) {
                return processAdminHistory(message, settings);
            } else if (ADMIN_AGENT_PATTERN.matcher(message).matches()) {
                return processAdminAgentStats(message, settings);
            } else if (ADMIN_REVERSE_PATTERN.matcher(message).matches()) {
                return processAdminReverse(message, settings);
            } else if (ADMIN_HEALTH_PATTERN.matcher(upperMessage).matches()) {
                return processAdminHealth(settings);
            } else if (ADMIN_KPI_PATTERN.matcher(upperMessage).matches()) {
                return processAdminKPI(message, settings);
            } else if (ADMIN_EXPENSE_PATTERN.matcher(message).matches()) {
                return processAdminExpense(message, settings);
            } else if (ADMIN_ASSET_PATTERN.matcher(message).matches()) {
                return processAdminAssetPurchase(message, settings);
            } else {
                return getAdminHelpMessage(settings);
            }
        } catch (Exception e) {
            logToFile("Admin command error: " + e.getMessage());
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Admin command failed: please contact Northwind.";
        }
    }

    private String processAdminExpense(String message, Settings settings) {
        try {
            String[] parts = message.split("\\s+", 4);
            if (parts.length < 4) return getAdminHelpMessage(settings);

            double amount = Double.parseDouble(parts[2]);
            String description = parts[3];

            LoanManagementSystem.ExpenseRecord record = new LoanManagementSystem.ExpenseRecord();
            record.amount = amount;
            record.description = description;
            record.category = "OPERATIONAL";
            record.agentId = "ADMIN";
            record.branchId = settings.getBranchId().toUpperCase();

            final CountDownLatch latch = new CountDownLatch(1);
            final String[] response = {null};

            loanSystem.recordExpense(record, new LoanManagementSystem.ExpenseCallback() {
                @Override
                public void onSuccess(LoanManagementSystem.ExpenseResult result) {
                    response[0] = result.smsMessage;
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    logToFile("Expense failed: " + error);
                    response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                            ". Expense failed.";
                    latch.countDown();
                }
            });

            return awaitResponse(latch, response, "Expense recording");

        } catch (Exception e) {
            return getAdminHelpMessage(settings);
        }
    }

    private String processAdminHistory(String message, Settings settings) {
        Matcher matcher = ADMIN_HISTORY_PATTERN.matcher(message);
        String yearStr = null;

        if (matcher.matches()) {
            yearStr = matcher.group(1);
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        if (yearStr != null) {
            int year = Integer.parseInt(yearStr);
            loanSystem.getYearlyHistory(null, null, year, new LoanManagementSystem.HistoryCallback() {
                @Override
                public void onSuccess(List<LoanManagementSystem.MonthlyHistory> history) {
                    response[0] = formatHistoryResponse(history, year + ".", settings);
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    logToFile("History failed: " + error);
                    response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                            ". History failed.";
                    latch.countDown();
                }
            });
        } else {
            loanSystem.getAllTimeHistory(null,null, new LoanManagementSystem.HistoryCallback() {
                @Override
                public void onSuccess(List<LoanManagementSystem.MonthlyHistory> history) {
                    response[0] = formatHistoryResponse(history, "All-Time History", settings);
                    latch.countDown();
                }

                @Override
                public void onError(String error) {
                    logToFile("History failed: " + error);
                    response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                            ". History failed.";
                    latch.countDown();
                }
            });
        }

        return awaitResponse(latch, response, "History report");
    }

    private String processAdminKPI(String message, Settings settings) {
        Matcher matcher = ADMIN_KPI_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return getAdminHelpMessage(settings);
        }

        int days = Integer.parseInt(matcher.group(1));
        if (days <= 0) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Invalid number of days.";
        }

        Calendar endTime = Calendar.getInstance();
        Date endDate = endTime.getTime();
        endTime.add(Calendar.DAY_OF_YEAR, -days);
        Date startDate = endTime.getTime();

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        FinancialReportsPDF.FinancialAnalysisData data =
                FinancialReportsPDF.getComprehensiveFinancialData(
                        this.context, startDate, endDate, settings.getBranchId().toUpperCase());

        NumberFormat currencyFormat = LoanManagementSystem.currencyFormat;
        response[0] = "*** KPI LAST " + days + " DAY" + (days == 1 ? "" : "S") + " ***\n" +
                "Time: " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) + "\n" +
                "ROA: " + String.format("%.2f%%", data.returnOnAssets) + "\n" +
                "ROE: " + String.format("%.2f%%", data.returnOnEquity) + "\n" +
                "Loan Portfolio: " + String.format("%s %s", settings.getCurrency(), currencyFormat.format(data.loanPortfolio)) + "\n" +
                "Cash Balance: " + String.format("%s %s", settings.getCurrency(), currencyFormat.format(data.cashBalance)) + "\n" +
                "Cost-To-Income Ratio: " + String.format("%.2f%%", data.costToIncomeRatio) + "\n" +
                "Net Income: " + String.format("%s %s", settings.getCurrency(), currencyFormat.format(data.netIncome)) + "\n" +
                "Net Profit Margin: " + String.format("%.2f%%", data.netProfitMargin) + "\n" +
                "Debt-To-Equity: " + String.format("%.2f%%", data.debtToEquity) + "\n" +
                "Capital Adequacy Ratio: " + String.format("%.2f%%", data.capitalAdequacyRatio) + "\n" +
                "Current Ratio: " + String.format("%.2f%%", data.currentRatio) + "\n" +
                "Collection Rate: " + String.format("%.2f%%", data.collectionRate) + "\n\n" +
                settings.getOrgName();

        latch.countDown();

        return awaitResponse(latch, response, "KPI request");
    }

    private String processAdminLoan(String message, Settings settings) {
        Matcher matcher = ADMIN_LOAN_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return getAdminHelpMessage(settings);
        }

        double amount = Double.parseDouble(matcher.group(1));
        int days = Integer.parseInt(matcher.group(2));
        String targetPhone = matcher.group(3).trim();

        String sanitizedTarget = sanitizePhoneNumber(targetPhone);

        if (sanitizedTarget == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        if (amount < 100) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Minimum loan is KES 100";
        }

        if (days < 7) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Minimum term is 7 days";
        }

        double interestRate = calculateInterestRate(amount, days);
        LoanManagementSystem.LoanApplication application = new LoanManagementSystem.LoanApplication();
        application.phoneNumber = sanitizedTarget;
        application.loanAmount = amount;
        application.termDays = days;
        application.interestRate = interestRate;
        application.reference = TransactionIdGenerator.getInstance(context).generateTransactionId();
        application.agentId = "ADMIN";
        application.branchId = settings.getBranchId().toUpperCase();
        application.isTopUp = false;

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.createCustomerLoan(application, new LoanManagementSystem.LoanCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.LoanCreationResult result) {
                response[0] = result.smsMessage;
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Loan failed: " + error);
                response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) + ": " + error;
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Admin loan");
    }

    private String processAdminRegistration(String message, Settings settings) {
        Matcher matcher = ADMIN_REGISTER_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return getAdminHelpMessage(settings);
        }

        String targetPhone = matcher.group(1).trim();
        String sanitizedTarget = sanitizePhoneNumber(targetPhone);

        if (sanitizedTarget == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        String customerName = matcher.group(2).trim();
        String customerId = matcher.group(3).trim();

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.createCustomerOnly(sanitizedTarget, customerName, customerId, "ADMIN", settings.getBranchId().toUpperCase(), System.currentTimeMillis(), new LoanManagementSystem.LoanCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.LoanCreationResult result) {
                response[0] = result.smsMessage;
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Registration failed: " + error);
                response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". Customer registration failed.";
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Admin registration");
    }

    private String processAdminReverse(String message, Settings settings) {
        Matcher matcher = ADMIN_REVERSE_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return getAdminHelpMessage(settings);
        }

        String receipt = matcher.group(1);
        String reason = matcher.group(2);

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.reverseTransaction(receipt, reason, "ADMIN", new LoanManagementSystem.TransactionReversalCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.TransactionReversalResult result) {
                response[0] = result.smsMessage;
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Reversal failed: " + error);
                response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". Reversal failed.";
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Transaction reversal");
    }

    private String processBalanceCommand(String phone, Settings settings) {
        String sanitizedPhone = sanitizePhoneNumber(phone);
        if (sanitizedPhone == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.getCustomerRepaymentSchedule(sanitizedPhone, new LoanManagementSystem.RepaymentScheduleCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.RepaymentScheduleResult result) {
                response[0] = result.smsMessage;
                logToFile("Balance Request: " + response[0]);
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Balance check failed: " + error);
                response[0] = "Balance check failed. No loan record found on " +
                        new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date());
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Balance query");
    }

    private String processRepayment(String phone, String message, Settings settings) {
        String sanitizedPhone = sanitizePhoneNumber(phone);
        if (sanitizedPhone == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        final Matcher matcher = REPAY_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Invalid format. Use: REPAY Amount\nExample: REPAY 1500 0712345678";
        }

        double amount = Double.parseDouble(matcher.group(1));
        if (amount <= 0) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Amount must be positive";
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.receiveLoanRepayment(sanitizedPhone, amount, "SMS", settings.getBranchId().toUpperCase(), new LoanManagementSystem.RepaymentCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.RepaymentResult result) {
                response[0] = result.smsMessage;
                logToFile("Repayment Request: " + response[0]);
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Repayment failed: " + error);
                response[0] = "Payment failed. No loan record found on " +
                        new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date());
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Repayment");
    }

    private String processScheduleRequest(String phone, Settings settings) {
        String sanitizedPhone = sanitizePhoneNumber(phone);
        if (sanitizedPhone == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.getCustomerRepaymentSchedule(sanitizedPhone, new LoanManagementSystem.RepaymentScheduleCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.RepaymentScheduleResult result) {
                response[0] = result.smsMessage;
                logToFile("Schedule Request: " + response[0]);
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Schedule failed: " + error);
                response[0] = "Loan schedule unavailable. No record found on " +
                        new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date());
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Schedule request");
    }

    private String processStatementRequest(String phone, Settings settings) {
        String sanitizedPhone = sanitizePhoneNumber(phone);
        if (sanitizedPhone == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        Calendar endTime = Calendar.getInstance();
        Date endDate = endTime.getTime();
        endTime.add(Calendar.DAY_OF_YEAR, -30);
        Date startDate = endTime.getTime();

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.getCustomerStatement(sanitizedPhone, startDate, endDate, new LoanManagementSystem.CustomerStatementCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.CustomerStatement result) {
                response[0] = result.toSMS(settings.getOrgName());
                logToFile("Statement Request: " + response[0]);
                latch.countDown();
            }

            @Override
            public void onError(LoanManagementSystem.CustomerStatement result) {
                logToFile("Statement failed: " + result.errorMessage);
                response[0] = "Statement unavailable. No loan record found on " +
                        new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date());
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Statement request");
    }

    private String processTopUpLoan(String message, Settings settings) {
        Matcher matcher = ADMIN_TOPUP_PATTERN.matcher(message);
        if (!matcher.matches()) {
            return getAdminHelpMessage(settings);
        }
        String targetPhone = matcher.group(3).trim();
        String sanitizedTarget = sanitizePhoneNumber(targetPhone);

        if (sanitizedTarget == null) {
            return "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                    ". Please enter a valid 10 digit phone number.";
        }

        double amount = Double.parseDouble(matcher.group(1));
        int days = Integer.parseInt(matcher.group(2));

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        loanSystem.topUpLoan(sanitizedTarget, amount, days, "ADMIN", settings.getBranchId().toUpperCase(), new LoanManagementSystem.LoanCallback() {
            @Override
            public void onSuccess(LoanManagementSystem.LoanCreationResult result) {
                response[0] = result.smsMessage;
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                logToFile("Top-up failed: " + error);
                response[0] = "Command failed on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) +
                        ". Top-up failed.";
                latch.countDown();
            }
        });

        return awaitResponse(latch, response, "Admin topUpLoan");
    }


    public static String sanitizePhoneNumber(String phoneNumber) {
        // Check for null or empty input
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return null;
        }

        try {
            // Remove all characters that are not digits.
            return phoneNumber.trim().replaceAll("[^\\d]", "");
        } catch (IllegalArgumentException e) {
            // This is a safeguard against an extremely rare or malformed string.
            return null;
        }
    }

    private void sendSMSResponse(String recipient, String message) {
        if (message == null || message.trim().isEmpty()) {
            logToFile("Attempted to send empty SMS to " + recipient);
            return;
        }

        String sanitizedRecipient = sanitizePhoneNumber(recipient);
        if (sanitizedRecipient == null) {
            logToFile("USSD: corrupt phone number " + recipient);
            return;
        }

        try {
            smsTracker.sendSMS(sanitizedRecipient, message, "ussd", 12);
            // Record the time of the last reply
            SharedPreferences prefs = context.getSharedPreferences("time_prefs", Context.MODE_PRIVATE);
            prefs.edit().putLong("lyrics", System.currentTimeMillis()).apply();

            SMSPersistentService.startService(context);
            SMSNotificationService.startService(context);
            SMSNotificationService.showNotification(context, recipient, recipient + " replied");

            logToFile("SMS sent to " + sanitizedRecipient + ". Message: " + message);
        } catch (Exception e) {
            logToFile("SMS send failed to " + sanitizedRecipient + ": " + e.getMessage());
        }
    }


    public String processAdminHealth(Settings settings) {
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = {null};

        Runtime runtime = Runtime.getRuntime();
        long usedMem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024L);
        long maxMem = runtime.maxMemory() / (1024 * 1024L);
        double memPercent = (double) usedMem / maxMem * 100;

        File internalDir = this.context.getFilesDir();
        StatFs stat = new StatFs(internalDir.getPath());
        long availableStorage = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        // Database size calculation
        File dbFile = this.context.getDatabasePath("loan_management.db");
        long dbSize = dbFile.exists() ? dbFile.length() : 0;

        SMSBotService.SMSDeliveryStats stats = smsService.getDeliveryStats(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)), new Date());
        try {
            FirestoreSyncService.SyncStatus status = FirestoreSyncService.getSyncStatus(this.context);

            //force sync
            NetworkUtils.isInternetAvailable(this.context, new NetworkUtils.InternetCheckCallback() {
                @Override
                public void onResult(boolean hasInternet) {
                    if (hasInternet && status != null) {
                        FirestoreSyncService.forceAutoSync(context, settings.getOrgId(), settings.getOrgName());
                        response[0] = "* SYSTEM HEALTH STATUS *\n" +
                                "Memory Use: " + String.format("%.1f", memPercent) + "% " +
                                "(" + usedMem + "MB/" + maxMem + "MB)\n" +
                                "Active Threads: " + Thread.activeCount() + "\n" +
                                "Database: " + (loanSystem.isHealthy() ? "CONNECTED" : "DISCONNECTED") + "\n" +
                                "Database Size: " + printFormattedSize(dbSize) + "\n" +
                                "Available Storage: " + printFormattedSize(availableStorage) + "\n" +
                                "SMS Delivery: " + String.format("%.1f", stats.successRate) + "%\n" +
                                "SMS Queue: " + stats.pendingMessages + " pending\n" +
                                "AI Status: " + (memPercent < 80 && loanSystem.isHealthy() ? "HEALTHY" : "NEEDS ATTENTION") + "\n" +
                                "Telegram: " + (status.telegramConfigured ? "CONNECTED" : "DISCONNECTED") + "\n" +
                                "Security: " + (status.databaseEncrypted ? "Encrypted" : "Plain") + "\n" +
                                "Time: " + datetimeFormat.format(System.currentTimeMillis()) + "\n\n" +
                                settings.getOrgName();
                        latch.countDown();
                    } else {
                        response[0] = "* SYSTEM HEALTH STATUS *\n" +
                                "Memory Use: " + String.format("%.1f", memPercent) + "% " +
                                "(" + usedMem + "MB/" + maxMem + "MB)\n" +
                                "Active Threads: " + Thread.activeCount() + "\n" +
                                "Database: " + (loanSystem.isHealthy() ? "CONNECTED" : "DISCONNECTED") + "\n" +
                                "Database Size: " + printFormattedSize(dbSize) + "\n" +
                                "Available Storage: " + printFormattedSize(availableStorage) + "\n" +
                                "SMS Delivery: " + String.format("%.1f", stats.successRate) + "%\n" +
                                "SMS Queue: " + stats.pendingMessages + " pending\n" +
                                "AI Status: " + (memPercent < 80 && loanSystem.isHealthy() ? "HEALTHY" : "NEEDS ATTENTION") + "\n" +
                                "Time: " + datetimeFormat.format(System.currentTimeMillis()) + "\n\n" +
                                settings.getOrgName();
                        latch.countDown();
                    }
                }
            });
        } catch (Exception e) {
            logToFile("[USSD] Unknown error: " + e.getMessage());
            response[0] = "* SYSTEM HEALTH STATUS *\n" +
                    "Unknown error occured on " + new SimpleDateFormat("dd-MMM-yyyy h:mm:ssa", Locale.US).format(new Date()) + ". Contact IT Support.";

            latch.countDown();
        }

        return awaitResponse(latch, response, "Health Check");
    }

    public void shutdown() {
        smsExecutor.shutdown();
        try {
            if (!smsExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                smsExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            smsExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

package com.bralatra.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * Financial ratios of a branch over a period, from the loan database. No liabilities are recorded,
 * so equity is the branch's assets: the loan book, cash and fixed assets.
 */
public class FinancialReportsPDF {

    public static class FinancialAnalysisData {
        public double returnOnAssets, returnOnEquity, loanPortfolio, cashBalance, costToIncomeRatio, netIncome,
                netProfitMargin, debtToEquity, capitalAdequacyRatio, currentRatio, collectionRate;
    }

    public static FinancialAnalysisData getComprehensiveFinancialData(Context context, Date start, Date end, String branchId) {
        SQLiteDatabase db = LoanManagementSystem.getInstance(context).getReadableDatabase();
        String from = String.valueOf(start.getTime()), to = String.valueOf(end.getTime());
        double interestIncome = sum(db, "SELECT TOTAL(interest) FROM loans WHERE branch_id = ? AND start_date BETWEEN ? AND ?", branchId, from, to);
        double dueInPeriod = sum(db, "SELECT TOTAL(principal + interest) FROM loans WHERE branch_id = ? AND start_date BETWEEN ? AND ?", branchId, from, to);
        double collected = sum(db, "SELECT TOTAL(amount) FROM repayments WHERE branch_id = ? AND reversed = 0 AND created_at BETWEEN ? AND ?", branchId, from, to);
        double expenses = sum(db, "SELECT TOTAL(amount) FROM expenses WHERE branch_id = ? AND category <> 'ASSET' AND created_at BETWEEN ? AND ?", branchId, from, to);
        double fixedAssets = sum(db, "SELECT TOTAL(amount) FROM expenses WHERE branch_id = ? AND category = 'ASSET' AND created_at <= ?", branchId, to);
        double allCollected = sum(db, "SELECT TOTAL(amount) FROM repayments WHERE branch_id = ? AND reversed = 0 AND created_at <= ?", branchId, to);
        double allDisbursed = sum(db, "SELECT TOTAL(principal) FROM loans WHERE branch_id = ? AND start_date <= ?", branchId, to);
        double allSpent = sum(db, "SELECT TOTAL(amount) FROM expenses WHERE branch_id = ? AND created_at <= ?", branchId, to);

        FinancialAnalysisData data = new FinancialAnalysisData();
        data.loanPortfolio = sum(db, "SELECT TOTAL(total_due - paid) FROM loans WHERE branch_id = ? AND status = 'ACTIVE' AND start_date <= ?", branchId, to);
        data.cashBalance = allCollected - allDisbursed - allSpent;
        double assets = data.loanPortfolio + data.cashBalance + fixedAssets;
        data.netIncome = interestIncome - expenses;
        data.returnOnAssets = percent(data.netIncome, assets);
        data.returnOnEquity = percent(data.netIncome, assets);
        data.costToIncomeRatio = percent(expenses, interestIncome);
        data.netProfitMargin = percent(data.netIncome, interestIncome);
        data.debtToEquity = 0;
        data.capitalAdequacyRatio = percent(assets, data.loanPortfolio);
        data.currentRatio = 0;
        data.collectionRate = percent(collected, dueInPeriod);
        return data;
    }

    private static double sum(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    private static double percent(double part, double whole) {
        return whole == 0 ? 0 : part / whole * 100;
    }
}

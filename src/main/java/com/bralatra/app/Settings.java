package com.bralatra.app;

import android.database.Cursor;

/**
 * The organisation's settings row of loan_management.db.
 */
public class Settings {
    private final String orgName, orgId, branchId, agentId, admin, monitor, currency, ussd, abuja;
    private final long shutDown;

    Settings(Cursor c) {
        orgName = c.getString(c.getColumnIndexOrThrow("org_name"));
        orgId = c.getString(c.getColumnIndexOrThrow("org_id"));
        branchId = c.getString(c.getColumnIndexOrThrow("branch_id"));
        agentId = c.getString(c.getColumnIndexOrThrow("agent_id"));
        admin = c.getString(c.getColumnIndexOrThrow("admin"));
        monitor = c.getString(c.getColumnIndexOrThrow("monitor"));
        currency = c.getString(c.getColumnIndexOrThrow("currency"));
        ussd = c.getString(c.getColumnIndexOrThrow("ussd"));
        abuja = c.getString(c.getColumnIndexOrThrow("abuja"));
        shutDown = c.getLong(c.getColumnIndexOrThrow("shut_down"));
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getBranchId() {
        return branchId;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAdmin() {
        return admin;
    }

    public String getMonitor() {
        return monitor;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUSSD() {
        return ussd;
    }

    public String getAbuja() {
        return abuja;
    }

    public long getShutDown() {
        return shutDown;
    }
}

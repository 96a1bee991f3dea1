package com.privotec.publishingsdk.services;

public interface CrashTool {
    /**
     * Breadcrumbs are short messages kept for a crash report; clearAllBreadCrumbs drops them all.
     */
    void addBreadCrumb(String message);

    void clearAllBreadCrumbs();
}

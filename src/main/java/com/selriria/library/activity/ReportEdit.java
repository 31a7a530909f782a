package com.selriria.library.activity;

import com.selriria.library.activity.detail.DetailList;

/**
 * Root editing screen used instead of the wizard when the app id is "-1": the report's details
 * listed on one screen.
 */
public class ReportEdit extends DetailList {
}

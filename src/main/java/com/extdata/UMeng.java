/*
 * Keeps one flow tag for each of three callbacks: the update dialog's buttons, the download and
 * the update. Each is stored by its own setter.
 */
package com.extdata;

/**
 * Which update flow the Umeng update callbacks serve: "A" the automatic check at start, "B" the
 * check asked for from the menu.
 */
public class UMeng {

	/**
	 * Each tag starts as an empty string until its setter stores a flow.
	 */
	private String updateDlgBtnCallBack = "";
	private String downloadCallBack = "";
	private String updateCallBack = "";

	public void setUpdateDlgBtnCallBack(String flow) {
		updateDlgBtnCallBack = flow;
	}

	public void setDownloadCallBack(String flow) {
		downloadCallBack = flow;
	}

	public void setUpdateCallBack(String flow) {
		updateCallBack = flow;
	}
}

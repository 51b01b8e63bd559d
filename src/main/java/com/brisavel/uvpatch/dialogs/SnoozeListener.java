/*
 * Callback run when the stand-alone snooze picker handles a button click.
 */
package com.brisavel.uvpatch.dialogs;

public interface SnoozeListener
{
	public void onSnoozeSelected();
}

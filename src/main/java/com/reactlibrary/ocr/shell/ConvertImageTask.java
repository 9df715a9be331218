/*
 * Does no work in the background and then shows the supplied AlertDialog, if there is one, on the
 * UI thread when the task finishes.
 */
package com.reactlibrary.ocr.shell;

import android.app.AlertDialog;
import android.os.AsyncTask;

public class ConvertImageTask extends AsyncTask <Void,Void,Boolean>{

    private String tempDir = "";
    private AlertDialog mAlertDialog = null;


    public ConvertImageTask(String tempDir,AlertDialog alertDialog){
        this.tempDir = tempDir;
        this.mAlertDialog = alertDialog;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The result is always true, and onPostExecute does not read it.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(mAlertDialog != null){
            mAlertDialog.show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}

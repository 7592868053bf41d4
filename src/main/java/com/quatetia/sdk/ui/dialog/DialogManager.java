/*
 * Holds the SdkDialog that was built most recently and routes progress, paging, back and keyboard
 * calls to it. SdkDialog registers itself in onCreate, and the forwarding calls do nothing while
 * none is registered. Pages are children of a ViewGroup used as a stack: pushView adds a page on
 * top and hides the one below, and popView reverses that.
 */
package com.quatetia.sdk.ui.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.quatetia.sdk.ui.view.SdkView;
import com.quatetia.sdk.utils.SdkLog;

public class DialogManager {

    /**
     * The holder class delays creating the instance until getInstance first runs, and class
     * initialization creates it once.
     */
    private static class InstanceHolder {
        private static final DialogManager INSTANCE = new DialogManager();
    }

    private SdkDialog currentDialog;

    private DialogManager(){}

    public static DialogManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Replaces the previous dialog without dismissing it.
     */
    public void setDialog(SdkDialog dialog) {
        this.currentDialog = dialog;
        SdkLog.logInfo("init dialog " + dialog.toString());
    }

    public void showProgress() {
        if(currentDialog != null){
            currentDialog.showProgress();
        }
    }

    public void hideProgress() {
        if(currentDialog != null){
            currentDialog.hideProgress();
        }
    }

    public void dismissCurrent() {

            if (currentDialog != null) {
                currentDialog.dismiss();
                SdkLog.logInfo("dismiss dialog " + currentDialog.toString());
            } else {
                SdkLog.logInfo("dismissing dialog is null");
            }
    }

    public boolean pushPage(SdkView page) {
        if (currentDialog != null) {
            currentDialog.pushPage(page);
            currentDialog.showPage(page);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Nothing is added when the parent is empty or when the top page has the same class as the new
     * one, so pushing twice in a row keeps one copy. Example: with pages [A], pushing another A
     * leaves [A], while pushing B gives [A hidden, B].
     */
    public void pushView(ViewGroup parent, SdkView child) {
        if (parent.getChildCount() > 0) {
            View currentView = parent.getChildAt(parent.getChildCount() - 1);
            String currentName = currentView.getClass().getName();
            String childName = child.getClass().getName();
            if (!currentName.equals(childName)) {
                View childView = (View) child;
                parent.addView(childView, child.getSdkViewLayoutParams());
                currentView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A container that is an SdkView may consume the back press itself; with only one page left
     * this returns false so the caller can close the dialog.
     */
    public boolean popView(ViewGroup container) {
        if (container == null) {
            return false;
        }

        if (container instanceof SdkView) {
            if (((SdkView)container).handleBackPressed()) {
                return true;
            }
        }

        if (container.getChildCount() > 1) {

            View lastChild = container.getChildAt(container.getChildCount() - 1);
            View beforeChild = container.getChildAt(container.getChildCount() - 2);

            beforeChild.setVisibility(View.VISIBLE);
            lastChild.setVisibility(View.GONE);

            container.removeView(lastChild);

            currentDialog.showPage((SdkView) beforeChild);
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void dismissAllBackPressed() {
        if (currentDialog != null) {
            currentDialog.onBackPressed();
        }
    }

    public void hideKeyboard(Context context) {
        if (currentDialog != null) {
            currentDialog.hideKeyboard(context);
        }
    }
}

/*
 * Bridges a generic module API to an in-app billing library (InApp) so callers can list products,
 * buy, restore, finish a purchase, prepare a target and query a balance. initialize must run
 * first: it reads the product ids and market target from its argument, configures libInApp and
 * starts the library. The static entry points (Purchase, Restore, Prepare, RequestBalance, Finish)
 * reach the module through the static inapp reference and hand requests to libInApp. Results come
 * back through FnIapCB and are posted to the UI thread. Each callback sends its result either to
 * the shared static completionHandler or, when that is null, to delegate under a C2SModuleApi
 * code.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.inapp.SelectTargetCallback;
import com.galvivo.HiveActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the billing flow, every Android lifecycle override here returns without forwarding
 * anything to libInApp.
 */
public class C2SModuleInapp extends C2SModule {
    /**
     * Shared by all instances and static methods. Prepare, Restore and Purchase overwrite it, and
     * no shown code sets it back to null. Once any of them has run, purchase and restore callbacks
     * keep going to the last stored handler instead of delegate. GET_ITEM_LIST and
     * PURCHASE_UPDATED ignore it and always report to delegate.
     */
    public static C2SModuleCompletionHandler completionHandler = null;

    /**
     * Created in the constructor, so it is non-null unless something reassigns this public field.
     * The null checks in the lifecycle hooks only matter in that case.
     */
    public InApp libInApp = null;
    /**
     * Stays null until initialize gets past the pid list check. The static methods call
     * inapp.helper, so Restore and Purchase need a successful initialize before they are called.
     */
    private C2SModuleInappHelper helper = null;

    /**
     * initialize sets it to false right before calling iapInitialize; nothing else in this code
     * reads or writes it.
     */
    public boolean asyncInitialize = false;
    /**
     * Set only when the helper reports target 99. It gates RequestBalance and Prepare, which
     * return NotSupported while it is false.
     */
    public boolean googlePlay_Lebi = false;


    /**
     * Binds the library to whichever activity is most recent at construction time and to a fresh
     * FnIapCB. Every billing event from the library therefore lands in the callback methods below.
     */
    public C2SModuleInapp() {
        libInApp = new InApp(HiveActivity.INSTANCE.getRecentActivity(), new FnIapCB());
    }
    
    /**
     * Resolves the settings, validates the pid list, asks the helper for the market target, and
     * then starts the library. It returns as soon as iapInitialize has been called, and the
     * library reports its progress through FnIapCB. The no-argument C2SModuleError returned at the
     * end is the same value every accepted request in this code returns.
     */
    public C2SModuleError initialize(C2SModuleArgument _args) {
        // Defaults to the app id, and an explicit inappId argument replaces it.
        String inappId = C2SModuleAppInfo.getInstance().getAppId();
        if (_args.containsKey( "inappId")) {
            inappId = _args.getString( "inappId");
        }

        boolean showLog = _args.getBoolean( "showLog");
        boolean useStaging = _args.getBoolean( "useStaging");
        boolean autoVerify = _args.getBoolean( "autoVerify");

        // Copying stops at the first element that is not a String, and later slots stay null. For
        // example, ["a", 3, "b"] gives ["a", null, null]. An empty array passes the check below,
        // because only a missing or null pidList is rejected.
        String[] pidList = null;
        Object[] obj = (Object[]) _args.getObject("pidList");
        if(obj != null) {
            pidList = new String[obj.length];
            int i = 0;
            for( Object x : obj) {
                if( x instanceof String) {
                    pidList[i++] = (String)x;
                } else {
                    break;
                }
            }
        }

        // This check runs before any library setup, so a rejected call changes neither the log
        // setting nor the server choice.
        if (pidList == null) {
            return new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
        }

        libInApp.setLogged(showLog);

        if( useStaging) {
            libInApp.iapUseTestServer();
        }

        // The helper is built from the same argument map and supplies the target through
        // getTarget(resError) just below.
        helper = new C2SModuleInappHelper(_args);

        C2SModuleError resError = new C2SModuleError();
        int target = helper.getTarget(resError);

        Log.e("Social init ", "target : " + target);

        // -1 means the helper could not resolve a market target; resError holds the cause
        if(-1 == target) {
            return resError;
        }

        // Target 99 is not passed to the library as is. It sets the googlePlay_Lebi mode, becomes
        // 15, and the new value is pushed back into the helper reached through the static inapp
        // reference before initialization.
        if( 99 == target) { // googleplay_lebi
            googlePlay_Lebi = true;
            target = 15;
            inapp.helper.setInappTarget(target);
        }

        asyncInitialize = false;
        // Gets the possibly remapped target, so in googlePlay_Lebi mode the library is initialized
        // with 15, not 99.
        libInApp.iapInitialize(target, pidList, inappId, autoVerify);

        return new C2SModuleError();
    }

    /**
     * Restore calls this; it only asks the library to restore items, and the results arrive
     * through RESTORE_SUCCESS or RESTORE_FAILED.
     */
    public void StoreStart() {
        libInApp.iapRestoreItem();
    }

    @Override
    public void onResumeInternal() {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onPauseInternal() {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onStartInternal() {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onStopInternal() {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onRestartInternal() {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
        if (libInApp == null) {
            return;
        }
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
        if (libInApp == null) {
            return;
        }
    }



    @Override
    public void onDestroyInternal() {
        if (libInApp == null) {
            return;
        }
    }


    /**
     * Left empty; unlike the other hooks it does not even check libInApp.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Receives every library event. Each handler builds a C2SModuleArgument from the raw
     * parameters and posts the result to the UI thread of the most recent activity. In the buy,
     * cancel, failure and restore handlers the "pid" key is filled from _title, not from _pid, and
     * both "additionalInfo" and "transactionId" are filled from _tid.
     */
    private class FnIapCB implements InAppCallback {

        /**
         * Turns the product array into a list of argument maps and always reports it to delegate
         * as InappDescription, whatever completionHandler holds.
         */
        @Override
        public void GET_ITEM_LIST(String _title, int _quantity, String _pid, String _tid, Object _data) {
            // _data must be an InAppCallback.ItemList array; any other type makes this cast throw
            // inside the callback.
            final InAppCallback.ItemList itemList[] = (InAppCallback.ItemList[])_data;

            final int listSize = itemList.length;
            // An empty product list is reported as an InvalidArg error with no result. The outer
            // return keeps the code below from also posting a success.
            if(listSize == 0) {
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        delegate.C2SModuleResult(C2SModuleApi.InappDescription,
                                null, new C2SModuleError("item list is empty", C2SModuleError.Code.InvalidArg));
                        return;
                    }
                });
                return;
            }

            ArrayList<C2SModuleArgument> list = new ArrayList<C2SModuleArgument>();

            // Each product becomes one map with six keys: pid, formattedString,
            // localizedDescription, localizedTitle, currencyCode and amountMicros. For two
            // products, "list" ends up as an Object[] of two maps in the library's order.
            for (int i=0;i<listSize;i++) {
                C2SModuleArgument arg = new C2SModuleArgument();
                arg.put("pid", itemList[i].productID);
                arg.put("formattedString", itemList[i].formattedString);
                arg.put("localizedDescription", itemList[i].localizedDescription);
                arg.put("localizedTitle", itemList[i].localizedTitle);
                arg.put("currencyCode", itemList[i].currencyCode);
                arg.put("amountMicros", itemList[i].amountMicros);
                list.add(arg);
            }

            if( tracking != null &&
                    inapp.libInApp.getBillingTargetNumber() != 15) {
                inapp.libInApp.getBillingTargetNumber();
            }

            // Sizing the array to listSize lets toArray fill it in place rather than allocate
            // another.
            final C2SModuleArgument res = new C2SModuleArgument();
            res.put("list", list.toArray(new Object[listSize]) );

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.C2SModuleResult(C2SModuleApi.InappDescription, res, null);
                    return;
                }
            });
        }

        /**
         * Builds the purchase result plus a store-specific receipt, then reports success to
         * completionHandler or, when it is null, to delegate as InappPurchase.
         */
        @Override
        public void BUY_SUCCESS(String _title, int _quantity, String _pid, String _tid, Object _data) {
            final C2SModuleArgument res = new C2SModuleArgument();
            res.put("pid", _title);
            res.put("quantity", _quantity);
            res.put("additionalInfo", _tid);
            res.put("transactionId", _tid);

            C2SModuleArgument receipt = new C2SModuleArgument();
            // For a successful buy, _data must be a String array. Entry 0 holds the numeric store
            // code, and the switch below reads the receipt fields from fixed positions in this
            // array.
            final String []response = (String [])_data;
            // Integer.parseInt throws on a non-numeric entry 0, and nothing here catches it. Codes
            // with no case, for example 3, add no store fields, and the receipt then holds only
            // BYPASS_INFO. Each case reads only its own positions: code 15 copies entries 35 and
            // 36, and code 2 copies entry 4.
            switch (Integer.parseInt(response[0])) {
                case 5: {
                    receipt.put("THIRDPARTY_ADDITIONALINFO", response[9]);
                    break;
                }
                case 9: {
                    receipt.put("PLASMA_PAYMENTID", response[13]);
                    receipt.put("PLASMA_PURCHASEID", response[14]);
                    receipt.put("PLASMA_ITEMID", response[15]);
                    receipt.put("PLASMA_VERIFYURL", response[16]);
                    receipt.put("PLASMA_PARAM1", response[17]);
                    receipt.put("PLASMA_PARAM2", response[18]);
                    receipt.put("PLASMA_PARAM3", response[19]);
                    receipt.put("PLASMA_PURCHASEDATE", response[20]);
                    break;
                }
                case 10: {
                    receipt.put("AMAZON_PRODUCTID", response[21]);
                    receipt.put("AMAZON_USERID", response[22]);
                    receipt.put("AMAZON_RECEIPTID", response[23]);
                    receipt.put("AMAZON_REQUESTID", response[24]);
                    receipt.put("AMAZON_MARKETPLACE", response[40]);
                    break;
                }
                case 2:
                    receipt.put("TSTORE_TRANSACTION", response[4]);
                    break;
                case 16:
                    receipt.put("GALAXYSTORE_TRANSACTION", response[42]);
                    break;
                case 15:
                    receipt.put("GOOGLEPLAY_RECEIPT", response[35]);
                    receipt.put("GOOGLEPLAY_SIGNATURE", response[36]);
                    break;
                case 8 :
                    receipt.put("LEBI_BILLINGNUM", response[12]);
                    break;
                default :
                    break;
            }

            // Only this read is guarded. An array shorter than 47 entries throws here; the
            // exception is printed, and BYPASS_INFO is left out of the receipt. An empty or null
            // entry 46 is stored as an empty string, so the key is present whenever the array is
            // long enough.
            try {
                String bypassInfo = "";
                if( !TextUtils.isEmpty(response[46])) {
                    bypassInfo = response[46];
                }

                receipt.put("BYPASS_INFO", bypassInfo);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // The receipt is nested as a map under "receipt", next to pid, quantity,
            // additionalInfo and transactionId.
            res.put("receipt", receipt);

            String store = null;

            // store value confirm
            if (Integer.parseInt(response[0]) == 15) {
                try {
                    String googleReceipt = (String) receipt.getObject("GOOGLEPLAY_RECEIPT");

                    if (!TextUtils.isEmpty(googleReceipt)) {
                        JSONObject jsonReceiptData = new JSONObject(googleReceipt);
                        if (jsonReceiptData.isNull("orderId")) {
                            store = jsonReceiptData.getString("purchaseToken");
                        } else {
                            store = jsonReceiptData.getString("orderId");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (Integer.parseInt(response[0]) == 2) {
                try {
                    String tstoreReceipt = (String) receipt.getObject("TSTORE_TRANSACTION");
                    if (!TextUtils.isEmpty(tstoreReceipt)) {
                        JSONObject jsonReceiptData = new JSONObject(tstoreReceipt);
                        JSONObject jsonResult = jsonReceiptData.getJSONObject("result");
                        store = jsonResult.getString("txid");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // tracking comes from outside this file, and when it exists it records _title as the
            // purchased pid.
            if (tracking != null) {
                tracking.setItemPid(_title);
            }

            // completionHandler is read when the runnable runs on the UI thread, not when the
            // event arrives. A handler stored by a later Prepare, Restore or Purchase call in
            // between is the one that gets this result.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (completionHandler != null) {
                        completionHandler.onComplete(res, null);
                    } else {
                        delegate.C2SModuleResult(C2SModuleApi.InappPurchase, res, null);
                    }


                    return;
                }
            });
        }

        /**
         * Reports a failed buy as FailOperation to completionHandler or to delegate. When the
         * delegate path is used it goes under InappDescription, not InappPurchase.
         */
        @Override
        public void BUY_FAILED(String _title, int _quantity, String _pid, String _tid, Object _data) {
            final C2SModuleArgument res = new C2SModuleArgument();
            res.put("pid", _title);
            res.put("quantity", _quantity);
            res.put("additionalInfo", _tid);
            res.put("transactionId", _tid);

            // _data must be an ErrorStateValue, or the cast throws before anything is posted.
            final InAppCallback.ErrorStateValue errorValue = (InAppCallback.ErrorStateValue)_data;

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message joins the three error fields. For example, errorMsg "denied",
                    // errorCode 3 and errorValue 7 give "denied (3: 7)".
                    C2SModuleError e = new C2SModuleError(errorValue.errorMsg + " (" + errorValue.errorCode + ": " + errorValue.errorValue + ")", C2SModuleError.Code.FailOperation);

                    if (completionHandler != null) {
                        completionHandler.onComplete(res, e);
                    } else {
                        delegate.C2SModuleResult(C2SModuleApi.InappDescription, res, e);
                    }

                    return;
                }
            });
        }

        /**
         * Same shape as BUY_FAILED: the pid, quantity and ids go into the result, and the
         * ErrorStateValue is turned into a FailOperation error. The delegate path again uses
         * InappDescription.
         */
        @Override
        public void RESTORE_FAILED(String _title, int _quantity, String _pid, String _tid, Object _data) {
            final C2SModuleArgument res = new C2SModuleArgument();
            res.put("pid", _title);
            res.put("quantity", _quantity);
            res.put("additionalInfo", _tid);
            res.put("transactionId", _tid);

            final InAppCallback.ErrorStateValue errorValue = (InAppCallback.ErrorStateValue)_data;

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    C2SModuleError e = new C2SModuleError(errorValue.errorMsg + " (" + errorValue.errorCode + ": " + errorValue.errorValue + ")",
                            C2SModuleError.Code.FailOperation);
                    if (completionHandler != null) {
                        completionHandler.onComplete(res, e);
                    } else {
                        delegate.C2SModuleResult(C2SModuleApi.InappDescription, res, e);
                    }

                    return;
                }
            });
        }

        /**
         * A cancel carries CancelOperation, and its message embeds _data through String.format, so
         * a null _data shows as "BUY_CANCELED : null". The delegate path reports it as
         * InappPurchase.
         */
        @Override
        public void BUY_CANCELED(String _title, int _quantity, String _pid, String _tid, Object _data) {
            final C2SModuleArgument res = new C2SModuleArgument();
            res.put("pid", _title);
            res.put("quantity", _quantity);
            res.put("additionalInfo", _tid);
            res.put("transactionId", _tid);

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    C2SModuleError e = new C2SModuleError(String.format("BUY_CANCELED : %s", _data), C2SModuleError.Code.CancelOperation);
                    if (completionHandler != null) {
                        completionHandler.onComplete(res, e);
                    } else {
                        delegate.C2SModuleResult(C2SModuleApi.InappPurchase, res, e);
                    }

                    return;
                }
            });
        }

        /**
         * A restore event with a null or empty _title reports neither a result nor an error. Any
         * other title builds the same result and receipt as BUY_SUCCESS, reported as InappRestore.
         */
        @Override
        public void RESTORE_SUCCESS(String _title, int _quantity, String _pid, String _tid, Object _data) {
            // TextUtils.isEmpty is true for both null and "", so both take this branch and _data
            // is never touched.
            if(TextUtils.isEmpty(_title)) {
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (completionHandler != null) {
                            completionHandler.onComplete(null, null);
                        } else {
                            delegate.C2SModuleResult(C2SModuleApi.InappRestore, null, null);
                        }

                        return;
                    }
                });
            } else {
                final C2SModuleArgument res = new C2SModuleArgument();
                res.put("pid", _title);
                res.put("quantity", _quantity);
                res.put("additionalInfo", _tid);
                res.put("transactionId", _tid);

                C2SModuleArgument receipt = new C2SModuleArgument();
                // Same layout as in BUY_SUCCESS: entry 0 picks the store code, and the other
                // positions hold the receipt fields for that code.
                final String []response = (String [])_data;
                switch (Integer.parseInt(response[0])) {
                    case 5: {
                        receipt.put("THIRDPARTY_ADDITIONALINFO", response[9]);
                        break;
                    }
                    case 9: {
                        receipt.put("PLASMA_PAYMENTID", response[13]);
                        receipt.put("PLASMA_PURCHASEID", response[14]);
                        receipt.put("PLASMA_ITEMID", response[15]);
                        receipt.put("PLASMA_VERIFYURL", response[16]);
                        receipt.put("PLASMA_PARAM1", response[17]);
                        receipt.put("PLASMA_PARAM2", response[18]);
                        receipt.put("PLASMA_PARAM3", response[19]);
                        receipt.put("PLASMA_PURCHASEDATE", response[20]);
                        break;
                    }
                    case 10: {
                        receipt.put("AMAZON_PRODUCTID", response[21]);
                        receipt.put("AMAZON_USERID", response[22]);
                        receipt.put("AMAZON_RECEIPTID", response[23]);
                        receipt.put("AMAZON_REQUESTID", response[24]);
                        receipt.put("AMAZON_MARKETPLACE", response[40]);
                        break;
                    }
                    case 2:
                        receipt.put("TSTORE_TRANSACTION", response[4]);
                        break;
                    case 16:
                        receipt.put("GALAXYSTORE_TRANSACTION", response[42]);
                        break;
                    case 15:
                        receipt.put("GOOGLEPLAY_RECEIPT", response[35]);
                        receipt.put("GOOGLEPLAY_SIGNATURE", response[36]);
                        break;
                    case 8 :
                        receipt.put("LEBI_BILLINGNUM", response[12]);
                        break;
                    default :
                        break;
                }

                // Unlike BUY_SUCCESS, this path never reads entry 46, so restore receipts carry no
                // BYPASS_INFO key, and a short array causes no exception at that point.
                res.put("receipt", receipt);

                String store = null;

                // store value confirm
                if (Integer.parseInt(response[0]) == 15) {
                    try {
                        String googleReceipt = (String) receipt.getObject("GOOGLEPLAY_RECEIPT");

                        if (!TextUtils.isEmpty(googleReceipt)) {
                            JSONObject jsonReceiptData = new JSONObject(googleReceipt);
                            if (jsonReceiptData.isNull("orderId")) {
                                store = jsonReceiptData.getString("purchaseToken");
                            } else {
                                store = jsonReceiptData.getString("orderId");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (Integer.parseInt(response[0]) == 2) {
                    try {
                        String tstoreReceipt = (String) receipt.getObject("TSTORE_TRANSACTION");
                        if (!TextUtils.isEmpty(tstoreReceipt)) {
                            JSONObject jsonReceiptData = new JSONObject(tstoreReceipt);
                            JSONObject jsonResult = jsonReceiptData.getJSONObject("result");
                            store = jsonResult.getString("txid");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (tracking != null) {
                    tracking.setItemPid(_title);
                }

                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (completionHandler != null) {
                            completionHandler.onComplete(res, null);
                        } else {
                            delegate.C2SModuleResult(C2SModuleApi.InappRestore, res, null);
                        }

                        return;
                    }
                });
            }
        }

        /**
         * Forwards the id fields with no receipt or error, always to delegate as InappUpdated.
         */
        @Override
        public void PURCHASE_UPDATED(String _title, int _quantity, String _pid, String _tid, Object _data) {
            final C2SModuleArgument res = new C2SModuleArgument();
            res.put("pid", _title);
            res.put("quantity", _quantity);
            res.put("additionalInfo", _tid);
            res.put("transactionId", _tid);

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    delegate.C2SModuleResult(C2SModuleApi.InappUpdated, res, null);
                    return;
                }
            });
        }
    }


    /**
     * The String overloads of each static entry point parse JSON with gson into a
     * C2SModuleArgument. A null or empty string skips parsing and leaves args null, to be replaced
     * by an empty argument later. Malformed JSON returns InvalidJsonFormat with the parser's
     * message, before any handler is created.
     */
    public static C2SModuleError RequestBalance(final String _args) {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return RequestBalance(args, null);
    }


    /**
     * Same parsing as the single-argument String form, but passes the caller's handler on.
     */
    public static C2SModuleError RequestBalance(final String _args,
                                                    C2SModuleCompletionHandler _completionHandler)
    {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return RequestBalance(args, _completionHandler);
    }


    /**
     * Passing a null handler makes the full overload route the result to delegate.
     */
    public static C2SModuleError RequestBalance(C2SModuleArgument _args) {
        return RequestBalance(_args, null);
    }


    /**
     * Unlike Prepare, Restore and Purchase, this method does not store its handler in the static
     * completionHandler, so the balance result goes only to the handler built or passed here.
     */
    public static C2SModuleError RequestBalance(C2SModuleArgument _args,
                                                    C2SModuleCompletionHandler _completionHandler)
    {
        if (_args == null) {
            _args = new C2SModuleArgument();
        }

        // With no handler, the result goes to delegate as InappRequestBalance.
        if (_completionHandler == null) {
            _completionHandler = new C2SModuleCompletionHandler() {

                public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappRequestBalance, args, error);
                    return;
                }
            };
        }

        // Only the googleplay_lebi mode supports a balance query. The query runs on a new
        // background thread, so the completion handler is called off the UI thread. An exception
        // there is printed and reported to the handler as an error.
        if (inapp.googlePlay_Lebi) {
            // These finals let the background runnable see the uid, the argument map and the
            // handler after this method has returned.
            final String uid = _args.getString("uid");
            final C2SModuleArgument userArg = _args;
            final C2SModuleCompletionHandler handlerForCompletion = _completionHandler;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    int value;
                    try {
                        // iapRequestBalance runs on the worker thread, so it may block without
                        // holding up the caller.
                        value = inapp.libInApp.iapRequestBalance(uid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handlerForCompletion.onComplete(userArg, new C2SModuleError(String.valueOf(e.getMessage()), C2SModuleError.Code.Fail));
                        return;
                    }
                    // The balance is added to the same argument object passed in, or to the fresh
                    // one created above, so a caller holding that object sees the "value" key
                    // appear.
                    userArg.putData("value", value);
                    handlerForCompletion.onComplete(userArg, null);
                }
            }).start();

            return new C2SModuleError();
        }

        return new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
    }

    /**
     * Parses the JSON string like the other String overloads and routes to delegate by passing a
     * null handler.
     */
    public static C2SModuleError Prepare(final String _args) {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Prepare(args, null);
    }

    public static C2SModuleError Prepare(final String _args,
                                             C2SModuleCompletionHandler _completionHandler)
    {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Prepare(args, _completionHandler);
    }

    public static C2SModuleError Prepare(C2SModuleArgument _args) {
        return Prepare(_args, null);
    }

    /**
     * Stores its handler as the static completionHandler and, in googlePlay_Lebi mode, asks the
     * library to select a target. Only a targeting failure reports back from here.
     */
    public static C2SModuleError Prepare(C2SModuleArgument _args,
                                             C2SModuleCompletionHandler _completionHandler)
    {
        if (_args == null) {
            _args = new C2SModuleArgument();
        }

        if (_completionHandler == null) {
            _completionHandler = new C2SModuleCompletionHandler() {

                @Override
                public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappPrepare, args, error);
                    return;
                }
            };
        }

        // This assignment happens before the mode check, so even a NotSupported return replaces
        // the handler that later purchase and restore callbacks use.
        completionHandler = _completionHandler;

        final C2SModuleCompletionHandler handlerForCompletion = _completionHandler;
        final C2SModuleArgument targetingArg = _args;

        if (inapp.googlePlay_Lebi) {
            inapp.libInApp.iapSelectTarget(new SelectTargetCallback() {
                // Posted to the UI thread. The error text ends with the library's int; for
                // example, 4 gives "targeting failed : 4".
                @Override
                public void TARGETING_FAILED(int i) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errStr = "targeting failed : " + i;
                            handlerForCompletion.onComplete(targetingArg, new C2SModuleError(errStr, C2SModuleError.Code.Fail));
                        }
                    });
                }

                // Empty, so a successful targeting produces no callback from Prepare.
                @Override
                public void TARGETING_SUCCESS(int i) {
                }
            });

            return new C2SModuleError();
        }

        // Reached whenever googlePlay_Lebi is false, that is, whenever initialize did not see
        // target 99.
        return new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
    }

    /**
     * Parses the JSON string and routes to delegate through a null handler.
     */
    public static C2SModuleError Restore(final String _args) {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Restore(args, null);
    }

    public static C2SModuleError Restore(final String _args,
                                             C2SModuleCompletionHandler _completionHandler)
    {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Restore(args, _completionHandler);
    }

    public static C2SModuleError Restore(C2SModuleArgument _args) {
        return Restore(_args, null);
    }

    /**
     * Stores the handler and starts a restore. The outcome arrives later through RESTORE_SUCCESS
     * or RESTORE_FAILED, which read the stored completionHandler.
     */
    public static C2SModuleError Restore(C2SModuleArgument _args,
                                             C2SModuleCompletionHandler _completionHandler)
    {
        if (_args == null) {
            _args = new C2SModuleArgument();
        }

        if (_completionHandler == null) {
            _completionHandler = new C2SModuleCompletionHandler() {

                @Override
                public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappRestore, args, error);
                    return;
                }
            };
        }

        // Has to be set before StoreStart, because the library can call back through
        // completionHandler as soon as the restore begins.
        completionHandler = _completionHandler;

        // Both branches call StoreStart, so the restore starts whether or not the helper reports
        // pending restore data. This line still needs helper to exist, that is, a prior
        // initialize.
        if( inapp.helper.isExistRestoreData()) {
            inapp.StoreStart();
        } else {
            inapp.StoreStart();
        }

        return new C2SModuleError();
    }

    /**
     * Parses the JSON string and routes to delegate through a null handler.
     */
    public static C2SModuleError Purchase(final String _args) {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Purchase(args, null);
    }

    public static C2SModuleError Purchase(final String _args,
                                              C2SModuleCompletionHandler _completionHandler)
    {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Purchase(args, _completionHandler);
    }

    public static C2SModuleError Purchase(C2SModuleArgument _args) {
        return Purchase(_args, null);
    }

    /**
     * Validates the login and arguments, refuses while restore data is pending, and then starts
     * the buy. The outcome arrives through BUY_SUCCESS, BUY_FAILED or BUY_CANCELED.
     */
    public static C2SModuleError Purchase(C2SModuleArgument _args,
                                              C2SModuleCompletionHandler _completionHandler)
    {
        // Checked first, so a missing login is reported even when the arguments are null or
        // incomplete.
        if(social.vid == null) {
            return new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }

        if (_args == null) {
            _args = new C2SModuleArgument();
        }

        if (_completionHandler == null) {
            _completionHandler = new C2SModuleCompletionHandler() {

                @Override
                public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappPurchase, args, error);
                    return;
                }
            };
        }

        String productID = _args.getString("pid");
        // Only a missing pid is rejected here; an empty string is passed on to the library.
        if (productID == null) {
            return new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
        }

        // Returns before the handler is stored, so a refused purchase leaves the previous
        // completionHandler in place.
        if(inapp.helper.isExistRestoreData()) {
            return new C2SModuleError("need restore", C2SModuleError.Code.OperationPending);
        }

        completionHandler = _completionHandler;

        // additionalInfo wins when it is non-empty, and transactionId is used otherwise. For
        // example, {"pid":"gem","additionalInfo":"x"} gives "x", while
        // {"pid":"gem","transactionId":"t1"} gives "t1".
        String transactionId = _args.getString( (TextUtils.isEmpty(_args.getString("additionalInfo")) ? "transactionId" : "additionalInfo"));
        if(TextUtils.isEmpty(transactionId)) {
            // When neither key gives a value, the current time in milliseconds is used, so each
            // such call gets a different id unless two fall in the same millisecond.
            transactionId = String.valueOf(System.currentTimeMillis());
        }
        // Defaults to 1 only when the key is absent. A present key is read through getInteger as
        // is.
        int quantity = 1;
        if(_args.containsKey("quantity")) {
            quantity = _args.getInteger("quantity");
        }

        // The buyer id comes from social.uid, not from the arguments.
        inapp.libInApp.iapBuyItem(productID, quantity, social.uid, transactionId);


        return new C2SModuleError();
    }

    /**
     * Parses the JSON string and routes to delegate through a null handler.
     */
    public static C2SModuleError Finish(final String _args) {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Finish(args, null);
    }

    public static C2SModuleError Finish(final String _args,
                                            C2SModuleCompletionHandler _completionHandler)
    {
        C2SModuleArgument args = null;
        if (_args != null && !_args.isEmpty()) {
            try {
                args = gson.fromJson(_args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Finish(args, _completionHandler);
    }

    public static C2SModuleError Finish( C2SModuleArgument _args) {
        return Finish(_args, null);
    }

    /**
     * Tells the library to finish the buy and then always reports completion with no result and no
     * error. It does not touch the static completionHandler.
     */
    public static C2SModuleError Finish(C2SModuleArgument _args,
                                            C2SModuleCompletionHandler _completionHandler)
    {
        if (_args == null) {
            _args = new C2SModuleArgument();
        }
        if (_completionHandler == null) {
            _completionHandler = new C2SModuleCompletionHandler() {

                @Override
                public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.InappFinish, args, error);
                    return;
                }
            };
        }

        inapp.libInApp.iapBuyFinish();

        boolean isPurchaseSuccess = _args.getBoolean("isPurchaseSuccess");

        final C2SModuleCompletionHandler handlerForCompletion = _completionHandler;
        // Posted to the UI thread, so the caller gets its return value before the handler runs.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handlerForCompletion.onComplete(null, null);
            }
        });

        return new C2SModuleError();
    }
}

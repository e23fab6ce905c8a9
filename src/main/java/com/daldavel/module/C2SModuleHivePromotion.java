/*
 * Connects module calls to the promotion SDK behind PromotionImpl and reports each outcome either
 * through a completion handler or through the shared C2SModule.delegate. Each public operation has
 * four overloads. The two string forms parse JSON into a C2SModuleArgument, and all four end in
 * the (C2SModuleArgument, handler) form, which does the work. That form substitutes an empty
 * argument and a default handler that forwards to delegate.C2SModuleResult under the matching
 * C2SModuleApi id. The returned C2SModuleError covers only checks made before the SDK call, while
 * results the SDK delivers later reach the handler, with failures translated by getHiveError. Info
 * and Show need C2SModule.social.vid to be set, and Info parks its handler in
 * completionHandlerList while Show captures it in its listeners.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.daldavel.module.mercury.Mercury;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Instance methods cover only the module lifecycle and the logging switch in initialize; every
 * promotion operation is static and reaches shared state through C2SModule's static members
 * (delegate, social, completionHandlerList, gson).
 */
public class C2SModuleHivePromotion extends C2SModule
{
    /**
     * Logger-like helper whose logging flag initialize sets from the caller's showLog argument.
     */
    public Mercury libMercury = null;

    public C2SModuleHivePromotion()
    {
        // Built eagerly so initialize can call setLogged on it without a null check.
        this.libMercury = new Mercury(null);
    }

    //--- Base part below
    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {}
    /**
     * The lifecycle and permission hooks C2SModule requires are empty here, so activity events
     * have no effect on this module.
     */
    @Override
    public void onStartInternal() {}
    @Override
    public void onRestartInternal() {}
    @Override
    public void onResumeInternal() {}
    @Override
    public void onNewIntentInternal(Intent newIntent) {}
    @Override
    public void onStopInternal() {}
    @Override
    public void onPauseInternal() {}
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {}
    @Override
    public void onDestroyInternal() {}
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {}
    //--- Base part above

    //--- Custom part below


    public C2SModuleError initialize(C2SModuleArgument arg)
    {
        // Only libMercury's logging depends on showLog; the empty C2SModuleError returned below is
        // the same value the static operations return when a request is accepted.
        boolean showLog = arg.getBoolean("showLog");
        libMercury.setLogged(showLog);
        return new C2SModuleError();
    }

    /**
     * A null or empty string leaves arg null, and the main overload replaces it with an empty
     * argument. Malformed JSON returns InvalidJsonFormat carrying the parser's message, and in
     * that case neither a handler nor the delegate is called.
     */
    public static C2SModuleError GetOfferwallState(String args)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetOfferwallState(arg, null);
    }

    /**
     * Same parsing rules as the one-argument string form, but a caller-supplied handler is passed
     * through instead of the delegate default.
     */
    public static C2SModuleError GetOfferwallState(String args, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return GetOfferwallState(arg, completionHandler);
    }

    /**
     * Passing a null handler makes the main overload report through the delegate under
     * HivePromotionGetOfferwallState.
     */
    public static C2SModuleError GetOfferwallState(C2SModuleArgument arg)
    {
        return GetOfferwallState(arg, null);
    }

    public static C2SModuleError GetOfferwallState(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
    {
        if (arg == null) arg = new C2SModuleArgument();
        // Without a caller handler, the result still reaches the delegate, tagged with this
        // operation's api id so the receiver can tell it apart from other results.
        if (completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(
                            C2SModuleApi.HivePromotionGetOfferwallState, arg, error);
                }
            };
        }

        // The SDK answers synchronously here, so no listener, handler list or login check is
        // involved.
        Promotion.OfferwallState state = PromotionImpl.INSTANCE.getOfferwallState();

        // reported codes: -14 enabled, -15 disabled, -1 otherwise
        int offerwallState = -1;

        // Example: a DISABLED state sets offerwallState to -15. A state that matches none of the
        // three branches keeps the initial -1, so UNKNOWN and any other value are reported alike.
        if(state == Promotion.OfferwallState.ENABLED){
            offerwallState = -14;
        }else if(state ==  Promotion.OfferwallState.DISABLED){
            offerwallState = -15;
        }else if(state ==  Promotion.OfferwallState.UNKNOWN){
            offerwallState = -1;
        }

        // The code travels under the key "offerwallState" with a null error, which marks success
        // for the handler.
        C2SModuleArgument delegateArg = new C2SModuleArgument();
        delegateArg.put("offerwallState", offerwallState);
        // The handler runs on the calling thread before this method returns, unlike Info and Show,
        // whose handlers run from SDK callbacks.
        completionHandler.onComplete(delegateArg, null);

        return new C2SModuleError();
    }

    /**
     * String entry point for Info; a parse failure returns InvalidJsonFormat without invoking any
     * handler.
     */
    public static C2SModuleError Info(String args)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(arg, null);
    }

    /**
     * Same as the one-argument string form, but keeps the caller's handler.
     */
    public static C2SModuleError Info(String args, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Info(arg, completionHandler);
    }

    /**
     * Null handler means the result is delivered to the delegate under HivePromotionInfo.
     */
    public static C2SModuleError Info(C2SModuleArgument arg)
    {
        return Info(arg, null);
    }

    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
    {
        if (arg == null) arg = new C2SModuleArgument();
        // Default handler used when the caller gave none, forwarding to the delegate under
        // HivePromotionInfo.
        if (completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler(){
                @Override public void onComplete(C2SModuleArgument arg, C2SModuleError error)
                {
                    C2SModule.delegate.C2SModuleResult(
                            C2SModuleApi.HivePromotionInfo, arg, error);
                }
            };
        }

        // Without a virtual id the request is refused with NeedLogin before any handler is stored,
        // so nothing is left pending in completionHandlerList.
        if (C2SModule.social.vid == null) {
            C2SModuleError moduleError = new C2SModuleError(
                    "virtual id is missing", C2SModuleError.Code.NeedLogin);
            return moduleError;
        }

        // {"type":"badge"}
        String callViewType = arg.getString("type");
        // A missing or empty type yields InvalidArg synchronously; only "badge" and the four
        // custom-content names are accepted below.
        if (TextUtils.isEmpty(callViewType)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }

        if ("badge".equals(callViewType))
        {
            // The handler is registered under HivePromotionInfo before the SDK call, so it is
            // already present even if the listener fires before getBadgeInfo returns; the listener
            // retrieves it with Pop on both success and failure.
            C2SModule.completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completionHandler);

            PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<Promotion.PromotionBadge> promotionBadges) {
                    // Each badge is converted with toJSON and placed at the same index. The array
                    // is sent as a JSON string under "data", not as a nested structure, so the
                    // receiver must parse it again; two badges arrive as a single string of the
                    // form "[{...},{...}]".
                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", "badge");
                        JSONArray jsonArray = new JSONArray();
                        try {
                            for(int i=0; i<promotionBadges.size(); i++){
                                jsonArray.put(i, promotionBadges.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        delegateArg.put("data", jsonArray.toString());
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);
                    } else {
                        // On failure the argument is null and the SDK code is mapped to a module
                        // error; see getHiveError.
                        C2SModuleError error = getHiveError(resultAPI);
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, error);
                    }
                }
            });
        } else if ("customView".equals(callViewType) || "customBoard".equals(callViewType) || "direct".equals(callViewType) || "spot".equals(callViewType)) {
            // The four custom types all need a content key; a missing one returns InvalidArg
            // before the handler is stored.
            String contentKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }

            // Maps the caller's type name to the SDK enum, for example "customBoard" to BOARD.
            Promotion.PromotionCustomType viewType = null;
            if ("customView".equals(callViewType)) {
                viewType = Promotion.PromotionCustomType.VIEW;
            } else if ("customBoard".equals(callViewType)) {
                viewType = Promotion.PromotionCustomType.BOARD;
            } else if ("direct".equals(callViewType)) {
                viewType = Promotion.PromotionCustomType.DIRECT;
            } else if ("spot".equals(callViewType)) {
                viewType = Promotion.PromotionCustomType.SPOT;
            }

            // The enclosing condition admits only the four names mapped above, so this guard
            // returns InvalidArg only if the two lists stop matching.
            if (viewType == null) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            // Registration happens only after every validation step, so each early return above
            // leaves no stale handler in the list.
            C2SModule.completionHandlerList.Push(C2SModuleApi.HivePromotionInfo, completionHandler);

            PromotionImpl.INSTANCE.getViewInfo(viewType, contentKey, new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI resultAPI, @Nullable ArrayList<Promotion.PromotionViewInfo> promotionViewInfo) {
                    if (resultAPI.isSuccess()) {
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        // Echoes the caller's exact type string, because all four custom types
                        // share the HivePromotionInfo id and the receiver needs it to tell them
                        // apart.
                        delegateArg.put("type", callViewType);
                        JSONArray jsonArray = new JSONArray();
                        try {
                            for(int i=0; i<promotionViewInfo.size(); i++){
                                jsonArray.put(i, promotionViewInfo.get(i).toJSON());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // As with badges, the list is delivered as a JSON string under "data".
                        delegateArg.put("data", jsonArray.toString());
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, delegateArg, null);
                    } else {
                        C2SModuleError error = getHiveError(resultAPI);
                        C2SModule.completionHandlerList.Pop(C2SModuleApi.HivePromotionInfo, null, error);
                    }
                }
            });
        } else {
            // Any other type value is rejected synchronously with InvalidArg, and nothing was
            // pushed.
            return new C2SModuleError("no info type.", C2SModuleError.Code.InvalidArg);
        }

        // An empty error here only means the request was handed to the SDK; the data or error
        // arrives later through the stored handler.
        return new C2SModuleError();
    }

    /**
     * String entry point for Show; a parse failure returns InvalidJsonFormat without invoking any
     * handler.
     */
    public static C2SModuleError Show(String args)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(arg, null);
    }

    /**
     * Same as the one-argument string form, but keeps the caller's handler.
     */
    public static C2SModuleError Show(String args, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Show(arg, completionHandler);
    }

    /**
     * A null handler routes open, close and similar events to the delegate under
     * HivePromotionShow.
     */
    public static C2SModuleError Show(C2SModuleArgument arg)
    {
        return Show(arg, null);
    }

    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
    {
        if (arg == null) arg = new C2SModuleArgument();
        if (completionHandler == null) {
            // Default handler tagged HivePromotionShow; playback events do not go through it and
            // are sent under HivePromotionPlayback instead.
            completionHandler = new C2SModuleCompletionHandler() {
                @Override public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                    C2SModule.delegate.C2SModuleResult(
                            C2SModuleApi.HivePromotionShow, arg, error);
                }
            };
        }

        // Show needs a login like Info; the NeedLogin error is returned synchronously and no SDK
        // call is made.
        if (C2SModule.social.vid == null) {
            C2SModuleError moduleError = new C2SModuleError(
                "virtual id is missing", C2SModuleError.Code.NeedLogin);
            return moduleError;
        }

        // {"type":"news"}
        // {"type":"moreGames"}
        // {"type":"review"}
        final String callType = arg.getString("type");
        // A missing or empty type returns InvalidArg; the branches below handle the remaining type
        // names and reject any other value.
        if (TextUtils.isEmpty(callType)) {
            return new C2SModuleError("type is missing.", C2SModuleError.Code.InvalidArg);
        }

        // Reading queryData is wrapped so an exception from getString is only printed and does not
        // abort the call.
        String queryData = null;
        try {
            queryData = arg.getString("queryData");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("news".equals(callType) || "notice".equals(callType) ||
                "banner".equals(callType) || "notice".equals(callType))
        {
            // Maps "news", "notice" and "banner" to the SDK's promotion view types.
            Promotion.PromotionViewType viewType = null;
            if(callType.equals("news")) {
                viewType = Promotion.PromotionViewType.NEWS;
            } else if(callType.equals("notice")) {
                viewType = Promotion.PromotionViewType.NOTICE;
            } else if(callType.equals("banner")) {
                viewType = Promotion.PromotionViewType.BANNER;
            }

            // The branch condition admits only names mapped above, so this guard fires only if the
            // two lists stop matching.
            if (viewType == null) {
                return new C2SModuleError("promotionViewType is null.", C2SModuleError.Code.InvalidArg);
            }
            // completionHandler may have been reassigned above, so it is not effectively final;
            // this final copy is what the anonymous listener captures.
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;

            // The caller's "forced" flag is passed straight to the SDK's showPromotion.
            PromotionImpl.showPromotion(viewType, arg.getBoolean("forced"), new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(@NotNull ResultAPI resultAPI, @Nullable Promotion.PromotionViewResultType resultType) {
                    if(resultAPI.isSuccess()){
                        // Playback start and finish go straight to the delegate under
                        // HivePromotionPlayback, posted to the UI thread of the most recent
                        // activity, and never reach the handler.
                        if(resultType.equals(Promotion.PromotionViewResultType.START_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(
                                            C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });
                        }else if(resultType.equals(Promotion.PromotionViewResultType.FINISH_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(
                                            C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        }else{
                            // Each remaining event calls the handler again, so a view that reports
                            // OPENED and later CLOSED triggers it twice. A result type with no
                            // mapping here sends only "type", with no "state".
                            C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("type", callType);
                            if(resultType.equals(Promotion.PromotionViewResultType.OPENED))
                                delegateArg.put("state", "open");
                            else if(resultType.equals(Promotion.PromotionViewResultType.CLOSED))
                                delegateArg.put("state", "close");
                            else if(resultType.equals(Promotion.PromotionViewResultType.GOBACK))
                                delegateArg.put("state", "goback");


                            handlerForCompletion.onComplete(delegateArg, null);
                        }
                    }else{
                        // Failures reach the same handler with a null argument and the translated
                        // error.
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });

        } else if ("customView".equals(callType) || "spot".equals(callType) ||
                "direct".equals(callType) || "customBoard".equals(callType)) {
            // Custom content types need a content key; a missing one returns InvalidArg before the
            // SDK is called.
            String contentKey = arg.getString("contentKey");
            if (TextUtils.isEmpty(contentKey)) {
                return new C2SModuleError("no content key.", C2SModuleError.Code.InvalidArg);
            }
            // Final copy of the possibly reassigned handler, captured by the listener below.
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;

            Promotion.PromotionCustomType viewType = null;
            // The switch covers the four names admitted by the branch condition; any other value
            // would leave viewType null.
            switch (callType) {
                case "customView":
                    viewType = Promotion.PromotionCustomType.VIEW;
                    break;
                case "spot":
                    viewType = Promotion.PromotionCustomType.SPOT;
                    break;
                case "direct":
                    viewType = Promotion.PromotionCustomType.DIRECT;
                    break;
                case "customBoard":
                    viewType = Promotion.PromotionCustomType.BOARD;
                    break;
            }
            // Reached only if the switch and the branch condition stop matching.
            if (viewType == null) {
                return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
            }

            // Custom contents use the same event handling as showPromotion: playback events go to
            // the delegate on the UI thread, and every other event calls the handler.
            PromotionImpl.showCustomContents(viewType, contentKey, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(@NotNull ResultAPI resultAPI, @Nullable Promotion.PromotionViewResultType resultType) {
                    if(resultAPI.isSuccess()){
                        if(resultType.equals(Promotion.PromotionViewResultType.START_PLAYBACK)){
                            final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                            delegateArgVideoStart.put("state", "start");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(
                                            C2SModuleApi.HivePromotionPlayback, delegateArgVideoStart, null);
                                }
                            });
                        }else if(resultType.equals(Promotion.PromotionViewResultType.FINISH_PLAYBACK)) {
                            final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                            delegateArgVideoFinish.put("state", "finish");
                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    C2SModule.delegate.C2SModuleResult(
                                            C2SModuleApi.HivePromotionPlayback, delegateArgVideoFinish, null);
                                }
                            });
                        } else {
                            C2SModuleArgument delegateArg = new C2SModuleArgument();
                            // The caller's type string is echoed so the receiver can tell which
                            // custom view produced the event.
                            delegateArg.put("type", callType);
                            if(resultType.equals(Promotion.PromotionViewResultType.OPENED))
                                delegateArg.put("state", "open");
                            else if(resultType.equals(Promotion.PromotionViewResultType.CLOSED))
                                delegateArg.put("state", "close");
                            else if(resultType.equals(Promotion.PromotionViewResultType.GOBACK))
                                delegateArg.put("state", "goback");

                            handlerForCompletion.onComplete(delegateArg, null);
                        }

                    }else{
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("review".equals(callType)) {
            // The review flow reports through the handler only, with no playback events.
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            PromotionImpl.showReview(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType resultType) {
                    if(resultAPI.isSuccess()){
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        // Any successful result other than OPENED is reported as "close".
                        delegateArg.put("state",
                                resultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");

                        handlerForCompletion.onComplete(delegateArg, null);

                    }else{
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });
        } else if ("reviewEx".equals(callType)) {
            // Calls the same showReview as "review"; the only difference in the output is the
            // echoed type "reviewEx".
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            PromotionImpl.showReview(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType resultType) {
                    if(resultAPI.isSuccess()){
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        delegateArg.put("state",
                                resultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");

                        handlerForCompletion.onComplete(delegateArg, null);

                    }else{
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });

        } else if ("moreGames".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // showExit drives the "moreGames" flow, whose results include NEED_TO_EXIT besides
            // open and close.
            PromotionImpl.showExit(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType resultType) {
                    if(resultAPI.isSuccess()){
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);

                        String retType = null;
                        // Example: NEED_TO_EXIT becomes "exit". A result type not listed leaves
                        // retType null, and that null is what gets stored under "state".
                        switch (resultType) {
                            case OPENED:
                                retType = "open";
                                break;
                            case CLOSED:
                                retType = "close";
                                break;
                            case NEED_TO_EXIT:
                                retType = "exit";
                                break;
                        }
                        delegateArg.put("state", retType);

                        handlerForCompletion.onComplete(delegateArg, null);

                    }else{
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });

        } else if ("offerwall".equals(callType)) {
            final C2SModuleCompletionHandler handlerForCompletion = completionHandler;
            // Offerwall events map OPENED to "open" and every other successful result to "close".
            PromotionImpl.showOfferwall(new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(ResultAPI resultAPI, Promotion.PromotionViewResultType resultType) {
                    if(resultAPI.isSuccess()){
                        C2SModuleArgument delegateArg = new C2SModuleArgument();
                        delegateArg.put("type", callType);
                        delegateArg.put("state",
                                resultType.equals(Promotion.PromotionViewResultType.OPENED) ? "open" : "close");

                        handlerForCompletion.onComplete(delegateArg, null);

                    }else{
                        C2SModuleError error = getHiveError(resultAPI);
                        handlerForCompletion.onComplete(null, error);
                    }
                }
            });

        } else {
            // There is no more UI type
            return new C2SModuleError("no view type.", C2SModuleError.Code.InvalidArg);
        }

        // Reached only after a listener was registered; each outcome arrives asynchronously
        // through the handler or delegate.
        return new C2SModuleError();
    }

    /**
     * String entry point for SetAdditionalInfo; a parse failure returns InvalidJsonFormat.
     */
    public static C2SModuleError SetAdditionalInfo(String args)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetAdditionalInfo(arg, null);
    }

    /**
     * Parses like the one-argument string form before passing the handler on.
     */
    public static C2SModuleError SetAdditionalInfo(String args, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;
        if (args != null && args.isEmpty() == false) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetAdditionalInfo(arg, completionHandler);
    }

    /**
     * Delegates with a null handler; the returned error is still the only result.
     */
    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument arg)
    {
        return SetAdditionalInfo(arg, null);
    }

    public static C2SModuleError SetAdditionalInfo(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
    {
        // The result of this operation is the returned error alone; neither the handler nor the
        // delegate is invoked on any path.
        if (arg == null) arg = new C2SModuleArgument();

        String additionalInfo = arg.getString("additionalInfo");

        // A null or empty additionalInfo string returns InvalidArg and leaves the SDK untouched.
        if (TextUtils.isEmpty(additionalInfo)) {
            return new C2SModuleError("no addtionalInfo", C2SModuleError.Code.InvalidArg);
        }

        // The string is handed to the SDK as is, with no parsing or checks beyond emptiness.
        PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);

        return new C2SModuleError();
    }

    /**
     * Compares the SDK's error code against its companion constants in order and wraps it in a
     * module error that names the constant. TIMEOUT and RESPONSE_FAIL share FailOperation but keep
     * distinct messages. The SDK's own UNKNOWN maps to Code.Unknown, while any code matching no
     * constant is also labelled "UNKNOWN" but uses FailOperation, so the Code field, not the
     * message, tells these two cases apart.
     */
    private static C2SModuleError getHiveError(ResultAPI resultAPI)
    {
        C2SModuleError error;
        int errorCode = resultAPI.getErrorCode();
        if(ResultAPI.Companion.getINVALID_PARAM() == errorCode){
            error = new C2SModuleError("INVALID_PARAM", C2SModuleError.Code.InvalidArg);
        }else if(ResultAPI.Companion.getCANCELED() == errorCode){
            error = new C2SModuleError("CANCELED", C2SModuleError.Code.CancelOperation);
        }else if(ResultAPI.Companion.getIN_PROGRESS() == errorCode){
            error = new C2SModuleError("IN_PROGRESS", C2SModuleError.Code.OperationPending);
        }else if(ResultAPI.Companion.getNOT_SUPPORTED() == errorCode){
            error = new C2SModuleError("NOT_SUPPORTED", C2SModuleError.Code.NotSupported);
        }else if(ResultAPI.Companion.getTIMEOUT() == errorCode){
            error = new C2SModuleError("TIMEOUT", C2SModuleError.Code.FailOperation);
        }else if(ResultAPI.Companion.getRESPONSE_FAIL() == errorCode){
            error = new C2SModuleError("RESPONSE_FAIL", C2SModuleError.Code.FailOperation);
        }else if(ResultAPI.Companion.getUNKNOWN() == errorCode){
            error = new C2SModuleError("UNKNOWN", C2SModuleError.Code.Unknown);
        }else {
            error = new C2SModuleError("UNKNOWN", C2SModuleError.Code.FailOperation);
        }

        return error;

    }
    //--- Custom part above
}

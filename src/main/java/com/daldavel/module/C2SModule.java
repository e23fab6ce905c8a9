/*
 * Shared static state and plumbing for every module subclass. Each instance registers itself,
 * through a weak reference, in one list when it is constructed. The static lifecycle methods then
 * pass each Activity callback on to every registered instance that is still alive. Completion
 * handlers are queued per API and popped in the order they were pushed, and their callbacks are
 * posted to the UI thread of the most recent activity. The shared Gson turns JSON objects into
 * nested C2SModuleArgument maps and JSON arrays into Object[].
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvivo.HiveActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

public abstract class C2SModule implements C2SModuleActivityInterface{
    
    /**
     * Held weakly, so this static field alone does not keep an Activity from being collected.
     */
    public static WeakReference<Activity> weakActivity;
    
    /**
     * C2SModuleEngagement dereferences this directly for start and end results, so it must be
     * assigned before any engagement event arrives.
     */
    protected static C2SModuleResultDelegate delegate;
    /**
     * One process-wide set of per-API handler queues, shared by all modules.
     */
    public static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();
    
    protected static C2SModuleSocial social = null;
    protected static C2SModuleSns sns = null;
    protected static C2SModuleInapp inapp = null;
    protected static C2SModulePush push = null;
    protected static C2SModulePromotion promotion = null;
    protected static C2SModuleHivePromotion hivePromotion = null;
    protected static C2SModuleTracker tracking = null;

    /**
     * Because the adapter is registered for C2SModuleArgument, nested objects go back through the
     * same deserializer when it calls context.deserialize.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapter( C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();

    /**
     * Entries are appended by the constructor, and no shown code removes them. The lifecycle loops
     * skip entries whose instance has already been collected.
     */
    protected static Vector< WeakReference< C2SModuleActivityInterface > > activityInterface = new Vector< WeakReference< C2SModuleActivityInterface > >();
    
    /**
     * Returns social.vid only when it is non-empty. It returns null when the value is empty, or
     * when social is null, because the resulting NullPointerException is caught and printed.
     */
    public static String getVID(){
        try{
        	String vid = social.vid;
        	if(!TextUtils.isEmpty(vid)) {
        		return vid;
        	}
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    public static native void VMInitialize();

    /**
     * Every subclass instance registers here, so lifecycle callbacks reach it without further
     * setup.
     */
    protected C2SModule(){
        activityInterface.add( new WeakReference< C2SModuleActivityInterface >(this) );
    }
    
    /**
     * Calls each live instance in registration order. The same loop shape is repeated in every
     * lifecycle method below.
     */
    public static void onResume(){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onResumeInternal();
        }
    }
    public static void onPause(){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onPauseInternal();
        }
    }
    public static void onActivityResult( int requestCode, int resultCode, Intent data ){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onActivityResultInternal( requestCode, resultCode, data );
        }
    }
    public static void onStart(){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onStartInternal();
        }
    }
    public static void onStop(){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onStopInternal();
        }
    }
    public static void onRestart(){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onRestartInternal();
        }
    }
    public static void onWindowFocusChanged( boolean hasFocus ){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onWindowFocusChangedInternal(hasFocus);
        }
    }
    public static void onNewIntent( Intent intent ){
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onNewIntentInternal(intent);
        }
    }
    /**
     * social is cleared before the loop, so getVID returns null from here on until social is
     * assigned again.
     */
    public static void onDestroy(){
        social = null;
        for( int i = 0; i < activityInterface.size(); i++ ){
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if( csmai != null )
                csmai.onDestroyInternal();
        }
    }
    /**
     * requestCode comes last here, but first in the interface method it forwards to.
     */
    public static void onRequestPermissionsResult(
            @NotNull String[] permissions,
            @NotNull int[] grantResults,
            int requestCode
    ) {
        for( int i = 0; i < activityInterface.size(); i++ ) {
            C2SModuleActivityInterface csmai = activityInterface.get(i).get();
            if(csmai != null) {
                csmai.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Keeps one FIFO queue per API ordinal below MAX, plus a record of the handler pushed last for
     * each API.
     */
    public static class C2SModuleCompletionHandlerList{
        private SparseArray< Vector< C2SModuleCompletionHandler > > container;
        //保存最后一个任务的回调方法
        C2SModuleCompletionHandler[] dummyCompletionHandlers = new C2SModuleCompletionHandler[ C2SModuleApi.MAX.ordinal() ];

        public C2SModuleCompletionHandlerList(){
            // Creates every queue up front, so container.get returns a Vector for any API before
            // MAX. MAX itself has no queue.
            container = new SparseArray< Vector<C2SModuleCompletionHandler> >( C2SModuleApi.MAX.ordinal() );
            for( int i = 0; i < C2SModuleApi.MAX.ordinal(); i++ )
                container.put(i, new Vector< C2SModuleCompletionHandler >());
        }
        /**
         * Appends to the tail of the queue, so callbacks are matched to calls in call order.
         */
        public void Push( C2SModuleApi api, C2SModuleCompletionHandler handler ){
            container.get(api.ordinal()).add( handler );
            dummyCompletionHandlers[ api.ordinal() ] = handler; //记录最新的调用方法
        }
        /**
         * Removes the oldest handler and posts its onComplete to the UI thread. When the queue is
         * empty, remove(0) throws IndexOutOfBoundsException and the last handler pushed for that
         * API is run again instead. For example, after Push(A), Push(B): the first Pop runs A, the
         * second runs B, and a third runs B again. Any other exception is printed and no callback
         * runs.
         */
        public void Pop( C2SModuleApi api, final C2SModuleArgument arg, final C2SModuleError error ){
            try{
                final C2SModuleCompletionHandler completionHandler = container.get(api.ordinal()).remove(0);
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.onComplete( arg, error );
                    }
                });
            }catch ( IndexOutOfBoundsException ex ) {
                ex.printStackTrace();
                final C2SModuleCompletionHandler completionHandler = dummyCompletionHandlers[ api.ordinal() ];
                if ( completionHandler != null ) {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completionHandler.onComplete(arg, error);
                        }
                    });
                }
            }catch( Exception e ){
                e.printStackTrace();
            }
        }
        /**
         * Posts the given handler straight to the UI thread, without touching any queue.
         */
        public static void Run( final C2SModuleCompletionHandler completionHandler, final C2SModuleArgument arg, final C2SModuleError error){
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completionHandler.onComplete( arg, error );
                }
            });
        }

    }

    /**
     * A non-object root yields null. Arrays become Object[], nested objects become
     * C2SModuleArgument, and primitives go through Gson's default Object handling, where numbers
     * come out as Double. For example, {"a":[1,{"b":true}]} gives a → Object[]{1.0,
     * C2SModuleArgument{b=true}}.
     */
    public static class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument> {

        @Override
        public C2SModuleArgument deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) {
            if( json.isJsonObject() == false ) return null;
            JsonObject obj = json.getAsJsonObject();
            C2SModuleArgument moduleArguments = new C2SModuleArgument();

            JsonElement element;
            for( Map.Entry< String, JsonElement > entry : obj.entrySet() ){
                element = entry.getValue();
                if( element.isJsonArray() )
                    moduleArguments.put(entry.getKey(), toArray(element.getAsJsonArray(), context));
                else if( element.isJsonObject() )
                    moduleArguments.put(entry.getKey(), context.deserialize(element, C2SModuleArgument.class));
                else
                    moduleArguments.put(entry.getKey(), context.deserialize(element, Object.class));
            }

            return moduleArguments;
        }

        /**
         * Recurses on nested arrays, so [[1],[2]] becomes Object[]{Object[]{1.0}, Object[]{2.0}}.
         */
        private Object[] toArray( JsonArray array, JsonDeserializationContext context ){
            Object[] items = new Object[ array.size() ];
            for( int i = 0; i < array.size(); i++ ){
                JsonElement item = array.get(i);
                if( item.isJsonArray() )
                    items[i] = toArray(item.getAsJsonArray(), context);
                else if( item.isJsonObject() )
                    items[i] = context.deserialize(item, C2SModuleArgument.class);
                else
                    items[i] = context.deserialize(item, Object.class);
            }
            return items;
        }
    }
}

package it.quariza.objects;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import it.quariza.R;
import it.quariza.pages.PageElement;
import it.quariza.pages.PageManager;
import it.quariza.reader.activity.ActionSource;
import it.quariza.reader.activity.PageSource;
import it.quariza.reader.view.PageView;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

public class ActionableObject {

    public static final String ONCLICK_ACTION = "onClick";


    /**
     * Implemented by the views that own actions. reader() must return a view whose context is a
     * PageSource, because isPageChange and the page-change effect read the page manager from it.
     */
    public interface Actionable {
        List<Map<String, Object>> actions();
        View reader();

        void setActions(List<Map<String, Object>> actions);
        void setReader(ReaderViewPager reader);
    }


    /**
     * Coordinates one batch of actions created by a single doAction call, and lives in the outer
     * mExecutors set until the batch has fired.
     */
    public class ActionExecutor {

        /**
         * HIDDEN actions that must be prepared before the batch may fire.
         */
        private List<Action> actionsToLoad = new ArrayList<Action>();
        private List<Action> allActions = new ArrayList<Action>();
        /**
         * Actions still waiting to report ready; the batch fires when this list becomes empty.
         */
        private List<Action> remainingActions = new ArrayList<Action>();

        /**
         * The caller must add this executor to mExecutors before calling start, because
         * completeExecution only fires executors it finds there. When no action is HIDDEN, the
         * whole batch fires synchronously inside start.
         */
        public void start(List<Action> allActions) {
            this.allActions = allActions;
            splitActionsIntoReadyAndToLoad();
            remainingActions.addAll(actionsToLoad);
            if (actionsToLoad.size()>0) {
                for (Action loadAction : actionsToLoad) {

                    // remainingActions is filled before any prepare call, so an action that
                    // reports ready during its own prepare is still counted correctly.
                    loadAction.prepare();
                }
            } else {
                completeExecution();
            }
        }

        private void splitActionsIntoReadyAndToLoad() {
            // Only HIDDEN actions need preparation; every other type is fired directly without
            // waiting.
            for (Action pAct : allActions) {
                ActionType type = pAct.getActionType();
                switch (type) {
                    case HIDDEN: {
                        actionsToLoad.add(pAct);
                        break;
                    }
                    default:{

                        break;
                    }
                }
            }
        }

        private void completeExecution() {
            // Removing the executor after firing makes completion one-shot: a later call finds it
            // missing and does nothing.
            if (mExecutors.contains(this)) {
                fireAllActions();

                mExecutors.remove(this);
            }
        }

        private void fireAllActions() {

            for (Action act : allActions) {

                act.fire();
            }
        }

        /**
         * Calls for actions that are not pending, or that already reported, are ignored. The last
         * pending action to report triggers the firing.
         */
        public void actionReady(Action action) {
            if (remainingActions.contains(action)) {
                remainingActions.remove(action);
                if (remainingActions.isEmpty()) {
                    completeExecution();
                }
            }
        }
    }

    public enum ActionType {
        HIDDEN,
        OTHER
    }

    public enum ActionCategory {
        PAGE_CHANGE,
        HTTP_CONTENT,
        PROP_CHANGE,
        MAILTO,
        CAL_EVENT,
        OTHER
    }

    /**
     * One effect on one target. category selects the branch taken in fire, and the fields setter,
     * getter, params, argument and invocationTarget are filled only for PROP_CHANGE actions.
     */
    public class Action {
        ActionCategory category;
        String event;
        String targetId;
        boolean external;
        String argument;
        Method setter, getter;
        Class[] params;

        BaseObject invocationTarget;


        ActionExecutor myExecutor;



        /**
         * Cached result of getActionType; null until the first call.
         */
        private ActionType type = null;



        /**
         * The action parameter is stored as targetId and may be a URL, a page id, a mailto or cal
         * link, or a BaseObject id.
         */
        public Action(String event, String action, ActionExecutor executor) {
            this.external = false;
            this.event = event;
            this.targetId = action;
            myExecutor = executor;
        }


        /**
         * Computed once and cached. An action is HIDDEN only when its getter is named hidden (any
         * case), which means a change to the hidden property. URL, page, mail and calendar actions
         * have no getter and are OTHER.
         */
        public ActionType getActionType() {
            if (this.type != null) {

                return this.type;
            }

            ActionType pType = ActionType.OTHER;

            if ((getter != null) && (getter.getName().equalsIgnoreCase("hidden"))){
                 pType = ActionType.HIDDEN;
            }

            this.type = pType;

            return this.type;
        }

        /**
         * Finds the page element for targetId through the reader's PageSource and converts it to a
         * position in the adapter's current page. The jump is posted to the current thread's
         * looper, so it runs after the ongoing event handling finishes.
         */
        private void doPageChange() {
            if (isPageChange(this.targetId)) {
                final View reader = object.reader();
                PageManager pageManager = null;
                if (reader.getContext() instanceof PageSource) {
                    PageSource pageSource = (PageSource)reader.getContext();
                    pageManager = pageSource.getPageManager();
                }
                PageElement el = null;
                if ((pageManager != null)) {
                    el = pageManager.getPageForId(this.targetId);
                }
                if ((reader != null) && (el != null) && (reader instanceof ReaderViewPager)) {

                    final ReaderViewPager rView = (ReaderViewPager) reader;
                    final int pageNumber = rView.getMyAdapter().getCurrentPage().positionNumberFromPage(el);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            rView.goToPosition(pageNumber, false, true, false);
                        }
                    });
                }
            }
        }

        public boolean isAnExternalURL() {
            return isAnURL(this.targetId) && this.external;
        }

        /**
         * By default the URL opens inside WebActivity through the resourceUrl extra. External
         * targets replace that intent with ACTION_VIEW, so another app handles the link. If no
         * activity is found, the failure is only logged.
         */
        private void openURL() {
            if (isAnURL(this.targetId)) {

                Intent startWebViewIntent = new Intent(object.reader().getContext(), WebActivity.class);
                startWebViewIntent.putExtra("resourceUrl", this.targetId);
                if (this.external) {
                    startWebViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.targetId));
                }
                try{
                    object.reader().getContext().startActivity(startWebViewIntent);
                } catch (ActivityNotFoundException e) {
                    DLog.e(ActionableObject.class.getSimpleName(), "Activity to open URL not found");
                }

            }
        }


        private void shareInCalendar() {
            if (isCalEvent(this.targetId)) {
                Context ctx = object.reader().getContext();

                String myUrl = this.targetId.replace("cal://?", "");
                Map<String, String> params = new HashMap<String, String>();

                try {

                    for (String param : myUrl.split("&")) {
                        String[] pair = param.split("=");
                        params.put(pair[0], pair[1]);
                    }

                    //Obtain a Calendar Object and set the time to the start of the meeting
                    String[] date = params.get("date").split("-");
                    String[] starttime = params.get("starttime").split("-");
                    String title = URLDecoder.decode(params.get("event"), "UTF-8");
                    Calendar begintime = Calendar.getInstance();
                    begintime.clear();
                    // Calendar months are zero-based, hence the minus one. clear() leaves the
                    // seconds and milliseconds at zero.
                    begintime.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]), Integer.parseInt(starttime[0]), Integer.parseInt(starttime[1]));
                    // The default length is one hour, 3,600,000 ms. With starttime 10-30 and
                    // endtime 12-00 on the same date, elapsed becomes 5,400,000 ms, a 90-minute
                    // event.
                    Long elapsed = 1000 * 60 * 60L;
                    Calendar endtime;

                    if (params.containsKey("endtime")) {
                        endtime = Calendar.getInstance();
                        endtime.clear();
                        String[] endtimeS = params.get("endtime").split("-");
                        endtime.set(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]), Integer.parseInt(endtimeS[0]), Integer.parseInt(endtimeS[1]));
                        elapsed = endtime.getTimeInMillis() - begintime.getTimeInMillis();
                    }

                    final Intent intent = new Intent(Intent.ACTION_EDIT);
                    // ACTION_EDIT with the event item type opens a calendar event editor filled in
                    // from the beginTime, endTime and title extras.
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra("beginTime", begintime.getTimeInMillis());
                    intent.putExtra("endTime", begintime.getTimeInMillis() + elapsed);
                    intent.putExtra("title", title);

                    ctx.startActivity(intent);
                } catch (Exception e) {
                    DLog.e("ActionableObject", "cal url errato");
                }

            }

        }

        private void sendMail() {
            if (isAMailTo(this.targetId)) {
                Context ctx = object.reader().getContext();

                final Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("text/plain");
                // The whole mailto URI is passed as data, so the recipient and any query part
                // reach the mail app. If no app can handle it, a short toast is shown.
                i.setData(Uri.parse(this.targetId));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.chooser_send_mail_title)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ctx, ctx.getString(R.string.chooser_send_mail_error), Toast.LENGTH_SHORT).show();
                }
            }

        }

        /**
         * Lets the target object get ready for this action type. The batch will not fire until
         * this action reports back through onReady.
         */
        public void prepare() {
            if (invocationTarget != null) {
                invocationTarget.prepareForActionType(getActionType(), this);
            }
        }

        public void onReady() {
            myExecutor.actionReady(this);
        }

        /**
         * Runs the effect for this category. The delegate is held weakly, and it is told after
         * every fire as long as it is still alive.
         */
        public void fire() {
            switch (this.category) {
                case HTTP_CONTENT:
                    openURL();
                    break;
                case PAGE_CHANGE:
                    doPageChange();
                    break;
                case MAILTO:
                    sendMail();
                    break;
                case CAL_EVENT:
                    shareInCalendar();
                    break;
                case PROP_CHANGE:
                    invokeMethod(this.setter, this.getter, this.params, this.invocationTarget, this.argument);
                    break;
            }

            ActionSource delegate = action_delegate != null ? action_delegate.get() : null;
            if (delegate != null) {
                delegate.didFireEvent(this.category, this.targetId);
            }
        }
    }

    /**
     * The view these actions belong to; it supplies the context for every effect.
     */
    private Actionable object;
    private List<Map<String,Object>> actions = null;
    /**
     * Maps target ids to BaseObjects and is held weakly; once the map is gone, property-change
     * targets are skipped.
     */
    private WeakReference<Map<String,BaseObject>> weakTargets = null;
    /**
     * Batches that were started but have not fired yet.
     */
    private Set<ActionExecutor> mExecutors = new HashSet<ActionExecutor>();

    private WeakReference<ActionSource> action_delegate;

    /**
     * Cached answer of hasClickableActions; null until it is first computed.
     */
    private Boolean hasClickableActions = null;



    /**
     * The static caches are created by the first instance and shared by all later ones.
     * baseObjectMethods holds every public method of BaseObject, including inherited ones, as
     * returned by getMethods.
     */
    public ActionableObject(WeakReference<Map<String, BaseObject>> targets, List<Map<String,Object>> actions, Actionable object)
    {
        this.weakTargets = targets;
        this.actions = actions;
        this.object = object;

        if(baseObjectMethods == null)
        {
            Class klass = BaseObject.class;
            baseObjectMethods = klass.getMethods();
        }

        if(methodCache == null)
        {
            methodCache = new HashMap<String, Method>();
        }
        if(parametersCache == null)
        {
            parametersCache = new HashMap<String, Class[]>();
        }
    }



    public void registerActionDelegate(ActionSource delegate) {
        this.action_delegate = new WeakReference<ActionSource>(delegate);
    }

    protected boolean hasActions()
    {
        return actions != null && actions.size() > 0;
    }

    /**
     * Scans once for an action whose event is exactly onClick and stores the answer, which later
     * calls return without scanning again.
     */
    public boolean hasClickableActions()
    {
        boolean result = true;

        if (this.hasClickableActions != null) {
            result = this.hasClickableActions;
        } else {

            if(actions != null && actions.size() > 0)
            {
                Object eventValue;
                for (Map<String, Object> action : actions) {
                    eventValue = action.get("event");
                    if (eventValue != null) {
                        if (eventValue instanceof String) {
                            if (((String) eventValue).equals(ONCLICK_ACTION)) {
                                hasClickableActions = true;
                                return result;
                            }
                        }
                    }
                }
            }
            hasClickableActions = false;
            result = false;
        }

        return result;
    }

    /**
     * Builds every action for the given event, then hands them to a new executor. Nothing happens
     * if the view, event, targets map or action list is missing, or if no target yields an action.
     */
    protected void doAction(String event)
    {
        List<Action> allActions = new ArrayList<Action>();

        ActionExecutor myExecutor = new ActionExecutor();

        // LA SORGENTE ESISTE + LA CALL E' STATA CHIAMATA CON UN EVENTO VALIDO + L'OGGETTO PUO AVERE ALMENO 1 EVENT
        if(object != null && event != null && weakTargets != null && actions != null && actions.size() > 0)
        {
            for (Map<String, Object> action : actions) {

                String targetId;
                Object valueAction;
                Object targetsObj;
                Object idObj;
                Object propsObj;

                valueAction = action.get("event");
                if (valueAction != null) {
                    if (valueAction instanceof String) {
                        String eventString = ((String) valueAction);
                        DLog.d("ActionableObject", eventString);
                        // SE QUESTA AZIONE CORRISPONDE ALL'EVENTO IN INPUT -> VADO AVANTI
                        if (event.equals(eventString)) {
                            targetsObj = action.get("targets");
                            if (targetsObj != null) {
                                // SERIE DI OGGETTI SU CUI DEVO ESEGUIRE L'AZIONE RICEVUTA
                                List<Map<String, Object>> targets = (List<Map<String, Object>>)targetsObj;
                                if (targets != null && targets.size() > 0) {

                                    for (Map<String, Object> target : targets) {

                                        idObj = target.get("id");

                                        if (idObj != null)
                                        {
                                            targetId = ((String) idObj);

                                            // The order of the tests decides the category: a URL
                                            // is never checked as a page id. Only ids that match
                                            // none of the four link forms are looked up as
                                            // BaseObjects.
                                            if (isAnURL(targetId)) {

                                                Action myAction = new Action(event, targetId, myExecutor);
                                                boolean external = false;
                                                Object objectExternal = target.get("external");
                                                if (objectExternal != null) {
                                                    // external is true only when the value equals the
                                                    // String "1" or "true"; a Boolean true does not
                                                    // match.
                                                    external = objectExternal.equals("1") || objectExternal.equals("true");
                                                }

                                                myAction.external = external;

                                                myAction.category = ActionCategory.HTTP_CONTENT;



                                                allActions.add(myAction);

                                            } else if (isPageChange(targetId)) {

                                                Action myAction = new Action(event, targetId, myExecutor);
                                                myAction.category = ActionCategory.PAGE_CHANGE;
                                                allActions.add(myAction);

                                            } else if (isAMailTo(targetId)) {

                                                Action myAction = new Action(event, targetId, myExecutor);
                                                myAction.category = ActionCategory.MAILTO;
                                                allActions.add(myAction);

                                            } else if (isCalEvent(targetId)) {

                                                Action myAction = new Action(event, targetId, myExecutor);
                                                myAction.category = ActionCategory.CAL_EVENT;
                                                allActions.add(myAction);

                                            } else {

                                                // The weak map may already be gone; in that case
                                                // property-change targets are skipped.
                                                Map<String, BaseObject> targetsReferences = weakTargets.get();
                                                if (targetsReferences != null) {
                                                    BaseObject item = targetsReferences.get(targetId);

                                                    if (item != null) {
                                                        propsObj = target.get("props");

                                                        if (propsObj != null) {
                                                            Map<String, Object> props = (Map<String, Object>)propsObj;

                                                                for( String key : props.keySet())
                                                                {
                                                                    // Each property value is cast to String, and the
                                                                    // cast decides what invokeMethod later parses.
                                                                    String valueS = (String)props.get(key);
                                                                    // Methods
                                                                    if(key.length() > 1)
                                                                    {
                                                                        // Capitalises the first letter to build the setter
                                                                        // name: the prop hidden gives setHidden, while the
                                                                        // getter is looked up by the fully lower-cased name
                                                                        // hidden. Keys of one character are skipped by the
                                                                        // length check.
                                                                        String key1 = key.substring(0, 1).toUpperCase();
                                                                        String key2 = key.substring(1);
                                                                        key = key1 + key2;
                                                                        String lowercaseKey = key.toLowerCase();

                                                                        String methodName = "set" + key;


                                                                        Method getter = null;
                                                                        Method setter = null;
                                                                        Class[] parameters = null;

                                                                        // DA UN CACHE DI METODI
                                                                        if(methodCache.containsKey(methodName) && parametersCache.containsKey(methodName) && methodCache.containsKey(lowercaseKey))
                                                                        {
                                                                            getter = methodCache.get(lowercaseKey);
                                                                            setter = methodCache.get(methodName);
                                                                            parameters = parametersCache.get(methodName);

                                                                        }

                                                                        // DI ALTRIMENTI VADO A CERCARLO
                                                                        else if(baseObjectMethods != null && baseObjectMethods.length > 0)
                                                                        {
                                                                            // Lookup is by exact name only, so the first method
                                                                            // in baseObjectMethods with that name is used.
                                                                            getter = findMethod(lowercaseKey, baseObjectMethods);
                                                                            setter = findMethod(methodName, baseObjectMethods);

                                                                            if(setter != null)
                                                                            {
                                                                                parameters = setter.getParameterTypes();
                                                                                if(parameters != null)
                                                                                {
                                                                                    parametersCache.put(methodName, parameters);
                                                                                    methodCache.put(methodName, setter);
                                                                                    if(getter != null) {
                                                                                        methodCache.put(lowercaseKey, getter);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }

                                                                        // Only properties that have both a getter and a
                                                                        // setter become actions; the others are dropped
                                                                        // without a log.
                                                                        if(setter != null && getter != null && parameters != null) {

                                                                            Action myAction = new Action(event, targetId, myExecutor);
                                                                            myAction.category = ActionCategory.PROP_CHANGE;
                                                                            myAction.getter = getter;
                                                                            myAction.setter = setter;
                                                                            myAction.params = parameters;
                                                                            myAction.argument = valueS;
                                                                            myAction.invocationTarget = item;

                                                                            allActions.add(myAction);
                                                                        }
                                                                    }
                                                                }

                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }
        // The executor is registered before start, because completeExecution fires only executors
        // found in mExecutors.
        if (allActions != null && allActions.size() > 0) {
            mExecutors.add(myExecutor);
            myExecutor.start(allActions);
        }
    }



    private void funzioneTemporanea(final boolean valRunnable, final BaseObject baseObject){
        try {
            BaseObject bo = (BaseObject) object;
            if(bo != null) {
                PageView pv = (PageView) bo.getParent();
                if(pv != null) {
                    Runnable runn = new Runnable() {
                        public void run() {
                            if(valRunnable == false) {
                                if(baseObject.getAddedToView() == false) {
                                    pv.addHiddenObjectToPage(baseObject);
                                }
                            }
                        }
                    };

                    runn.run();
                }
            }
        }
        catch(Exception e) {

        }
    }


    /**
     * Converts the string argument to the setter's first parameter type: boolean, int or float.
     * Any other type is only logged. $toggle reads the current value through the getter and passes
     * its negation, so hidden currently true becomes setHidden(false).
     */
    private void invokeMethod(Method m, Method getter, Class[] params, BaseObject baseObject, String valueS)
    {

        if(params.length > 0) {
            Class first = params[0];
            try {
                if(first.equals(boolean.class)) {
                    boolean value;
                    if(valueS.equals("$toggle"))
                    {
                        try
                        {
                            valueS = getter.invoke(baseObject).toString();
                            value = !Boolean.valueOf(valueS);
                        }

                        catch(Exception e)
                        {
                            DLog.e(ActionableObject.class.getSimpleName(), "Invocation Error");
                            // If the getter call fails, valueS still holds the literal $toggle, so
                            // Boolean.valueOf gives false.
                            value = Boolean.valueOf(valueS);
                        }
                    }

                    else
                    {
                        value = Boolean.valueOf(valueS);
                    }

                    m.invoke(baseObject, value);

                } else if(first.equals(int.class)) {
                    // A value that cannot be parsed reaches the outer catch and is logged, and the
                    // setter is not called.
                    int value = Integer.valueOf(valueS);
                    m.invoke(baseObject, value);

                } else if(first.equals(float.class)) {
                    float value = Float.valueOf(valueS);
                    m.invoke(baseObject, value);

                } else {
                    // UNKNOWN
                    DLog.e(ActionableObject.class.getSimpleName(), "Unknown Argument Type");
                }
            } catch(Exception e){
                DLog.e(ActionableObject.class.getSimpleName(), "Invocation Error");
            }
        }
    }

    /**
     * Returns the first method whose name matches exactly, case-sensitive, or null.
     */
    private Method findMethod(String method, Method methods[]) {
        for (Method m : methods) {
            if (m.getName().equals(method)) {
                return m;
            }
        }
        return null;
    }

    private static Method baseObjectMethods[];
    /**
     * A single map holds setters under names like setHidden and getters under lower-cased names
     * like hidden.
     */
    private static Map<String, Method> methodCache;
    private static Map<String, Class[]> parametersCache;






    /**
     * Determines if the target of an action is an HTTP URL (http or https).
     * @param str the action target
     * @return <b>true</b> if the string contains a valid HTTP / https URL, <b>false</b> otherwise
     */

    public static boolean isAnURL(String str)
    {
        return Utils.Strings.isStringAnHttpURL(str);
    }

    /**
     * Determines if the target of an action opens a calendar event editing form
     * @param str the action target
     * @return <b>true</b> if the string is a valid calendar event, <b>false</b> otherwise
     */

    public static boolean isCalEvent(String str)
    {
        return str == null || str.isEmpty() ? false : str.toLowerCase().startsWith("cal://");
    }

    /**
     * Determines if the target of an action opens a mail sending form
     * @param str the action target
     * @return <b>true</b> if the string is a valid 'mailto:' link, <b>false</b> otherwise
     */

    public static boolean isAMailTo(String str)
    {
        if (str != null && str.length() > 0 && str.toLowerCase().startsWith("mailto:")) {

            String toAdd = StringUtils.removeStartIgnoreCase(str, "mailto:");
            if (toAdd != null && toAdd.length() > 0) {
                if (toAdd.contains("?")) {
                    int pos = toAdd.indexOf("?");
                    toAdd = StringUtils.substring(toAdd, 0, pos);
                }

                return EmailValidator.getInstance().isValid(toAdd);
            }
        }
        return false;
    }

    private PageSource getPageSourceDelegate() {
        Context ctx = object.reader().getContext();
        if (!(ctx instanceof PageSource)) {
            // Throws when the reader's context is not a PageSource. Because isPageChange calls
            // this, doAction needs such a context for any target that is not an HTTP URL.
            throw new IllegalStateException();
        }
        return (PageSource)object.reader().getContext();
    }

    /**
     * Determines if the target of an action exists as a page.
     * @param str the action target
     * @return <b>true</b> if the target is the id of a page, <b>false</b> otherwise
     */

    public boolean isPageChange(String str)
    {
        return getPageSourceDelegate().getPageManager().isIdAPage(str);
    }
}

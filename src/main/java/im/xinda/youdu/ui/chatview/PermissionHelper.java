/*
 * Runs the runtime permission flow for screens built on BaseActivity. requestPermissions registers
 * a PendingRequest with the activity and answers at once if every permission is held. Otherwise it
 * lets the handler decide through its rationale path, or it asks the system directly. The activity
 * later passes the grant results to handlePermissionResult, which reports success, offers a
 * settings dialog, or marks the request code. Each PermissionResultHandler keeps a set of marked
 * codes that suppresses repeat prompts until a request is made with unmark set. The file also
 * holds an overlay-permission check and a timed fade-out for a view.
 */
package im.xinda.youdu.ui.chatview;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.utils.LanguageUtil;
import im.xinda.youdu.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import im.xinda.youdu.ui.chatview.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class PermissionHelper {

    /**
     * Permission groups passed as one request; getPermissionLabel gives both storage entries the
     * same label.
     */
    public static final String[] storagePermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public static final String[] phoneStatePermissions = new String[] {Manifest.permission.READ_PHONE_STATE};
    public static final String[] cameraPermissions = new String[] {Manifest.permission.CAMERA};

    public static String[] smsPermissions = new String[] {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS };

    public static final String[] audioPermissions = new String[] {Manifest.permission.RECORD_AUDIO};


    public static final String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION };
    public static final String[] audioCameraPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA };
    public static final String[] phoneLocationPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION };

    public static final String[] phoneCallPermissions = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS
            };


    /**
     * Maps one permission to a user-facing label. Related permissions share a label so
     * getDeniedPermissionsLabels can collapse them, and unknown permissions give an empty string.
     * A null argument throws, since Java's switch on a null String throws NullPointerException.
     */
    public static String getPermissionLabel(String item) {
        String message = "";
        switch (item) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                message = ResourceUtils.getString(R.string.permission_storage);
                break;
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                message = ResourceUtils.getString(R.string.permission_phone);
                break;
            case Manifest.permission.CAMERA:
                message = ResourceUtils.getString(R.string.permission_camera);
                break;
            case Manifest.permission.RECEIVE_SMS:
            case Manifest.permission.READ_SMS:
                message = ResourceUtils.getString(R.string.permission_sms);
                break;
            case Manifest.permission.RECORD_AUDIO:
                message = ResourceUtils.getString(R.string.permission_audio);
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                message = ResourceUtils.getString(R.string.permission_location);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Standard entry point: keeps any earlier mark on this request code.
     */
    public static void requestPermissions(PermissionResultHandler handler,
                                          String[] request, int requestCode) {
        requestPermissionsInternal(handler, request, requestCode, false);

    }

    public static void requestPermissionsInternal(PermissionResultHandler handler,
                                                  String[] request, int requestCode, boolean unmark) {
        // Unmarking lets a code that was marked by a denial or cancel reach the system prompt
        // again.
        if (unmark) {
            handler.pendingRequestCodes.remove(requestCode);
        }
        BaseActivity activity = handler.getActivity();
        // With no live activity nothing is registered and no callback fires.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The request is registered with the activity before any check, so it is added even when
        // the permissions turn out to be held already.
        PendingRequest req = new PendingRequest(handler, request, requestCode);
        activity.addPermissionRequest(req);

        // When everything is already held, the result is reported right away as true with the
        // second argument false, and no dialog appears.
        if (PermissionUtils.hasSelfPermissions(activity, request)) {
            handler.onPermissionResult(requestCode, false);
            return;
        }

        // When the system says a rationale should be shown, the handler's handleRequest decides.
        // By default it proceeds unless the code is marked.
        if (PermissionUtils.shouldShowRequestPermissionRationale(handler.getActivity(), request)) {
            // 上次选择是拒绝该权限
            handler.handleRequest(req,requestCode);
        } else {
            //防止重复请求
            if(handler.isRequestCodeMarked(requestCode)){
                return;
            }
            // 直接请求权限
            ActivityCompat.requestPermissions(handler.getActivity(),
                    request, requestCode);
        }

    }

    public static boolean hasPermissions(Context context, String[] perms) {
        return PermissionUtils.hasSelfPermissions(context, perms);
    }

    /**
     * From API 23 the system overlay setting decides. On API 19 to 22, Xiaomi devices use a
     * reflective AppOps check. Every other older device is treated as allowed.
     */
    public static boolean canDrawOverlays() {
        Context context = YouduApp.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                //KITKAT
                if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    //小米
                    return canMiuiDrawOverlays(context);
                }
            }
            return true;
        }
    }

    /**
     * Calls the hidden checkOp through reflection with a fixed op code. A missing service, any
     * exception or a null result all count as allowed; only a returned mode other than
     * MODE_ALLOWED gives false.
     */
    private static boolean canMiuiDrawOverlays(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // 通过反射调用 checkOp 检查悬浮窗权限，无法判断时视为允许
        if (manager != null) {
            try {
                int op = 24;
                int code = Binder.getCallingUid();
                Method method = manager.getClass().getDeclaredMethod("checkOp", int.class, int.class, String.class);
                Object object = method.invoke(manager, op, code, context.getPackageName());
                if (object != null) {
                    return (Integer) object == AppOpsManager.MODE_ALLOWED;
                }
            } catch (Exception e) {

            }
        }
        return true;
    }

    public static void handlePermissionResult(BaseActivity activity, PendingRequest req, int[] grantResults) {

        // Missing results, a handler already collected from the weak reference, or a finishing
        // activity all end the call silently.
        if (req == null || grantResults == null || grantResults.length == 0) return;
        PermissionResultHandler handler = req.getHandler();
        if (handler == null) return;
        if (activity == null || activity.isFinishing()) return;
        int requestCode = req.getRequestCode();


        // The branches run in order. With a target below 23 and permissions still missing, the
        // code is only marked. If every result is granted, the handler gets true. If any is denied
        // and the system will no longer show a rationale (the usual sign of don't ask again), the
        // settings dialog is offered. Otherwise the code is marked and the denial logged.
        if (PermissionUtils.getTargetSdkVersion(activity) < 23
                && !PermissionUtils.hasSelfPermissions(activity, req.getPermissions())) {
            handler.markRequestCode(requestCode);
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            handler.onPermissionResult(requestCode, true);
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, req.getPermissions())) {
            handler.showPermissionRationale(activity, requestCode, getDeniedPermissionsLabels(req.getPermissions(), grantResults));
        } else {
            handler.markRequestCode(requestCode);
            LogUtils.info("permission denied " + requestCode);
        }
    }

    /**
     * Counts only results equal to -1, which is PERMISSION_DENIED, and keeps each label once.
     * Denied read and write storage give a single storage label. Arrays of different length return
     * null, and showPermissionRationale then skips the dialog.
     */
    public static String[] getDeniedPermissionsLabels(String[] permissions, int[] grantResults) {
        String[] labels;
        if (permissions.length == grantResults.length) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == -1) {
                    String label = getPermissionLabel(permissions[i]);
                    if (!list.contains(label)) {
                        list.add(label);
                    }
                }
            }
            labels = list.toArray(new String[list.size()]);
        } else {
            labels = null;
        }
        return labels;
    }


    /**
     * Holds the handler through a weak reference so a waiting request does not keep it alive.
     * proceed and cancel do nothing once it has been collected.
     */
    public static final class PendingRequest implements PermissionRequest {

        private int requestCode;
        private final WeakReference<PermissionResultHandler> handlerRef;
        private String[] permissions;

        private PendingRequest(PermissionResultHandler handler, String[] permissions, int requestCode) {
            this.handlerRef = new WeakReference<>(handler);
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public PermissionResultHandler getHandler() {
            return handlerRef.get();
        }


        public String[] getPermissions() {
            return permissions;
        }

        @Override
        public void proceed() {
            PermissionResultHandler handler = handlerRef.get();
            if (handler == null) {
                return;
            }
            // Hands the same permissions and request code back to the system prompt; the answer
            // comes back through handlePermissionResult.
            ActivityCompat.requestPermissions(handler.getActivity(), permissions, requestCode);
        }

        @Override
        public void cancel() {
            PermissionResultHandler handler = handlerRef.get();
            if (handler == null) {
                return;
            }
            // Cancelling marks the code, so later requests with it stop before the system prompt.
            handler.markRequestCode(requestCode);
        }
    }

    /**
     * Subclasses supply the activity and override onPermissionResult to act on results. They may
     * override handleRequest to show their own explanation before calling proceed or cancel on the
     * request.
     */
    public abstract static class PermissionResultHandler {

        /**
         * Marked request codes for this handler instance. Codes are added on denial or cancel and
         * removed only through requestPermissionsInternal with unmark.
         */
        private Set<Integer> pendingRequestCodes = new HashSet<>();

        public abstract BaseActivity getActivity();

        /**
         * Does nothing by default. The second argument is false when the permissions were already
         * held at request time and true when they were granted from the system prompt.
         */
        public void onPermissionResult(int requestCode, boolean previouslyDenied) {

        }

        public void handleRequest(PermissionRequest req, int requestCode) {
            dispatchRequest(req, requestCode);
        }


        public void markRequestCode(int req) {
            pendingRequestCodes.add(req);
        }

        /**
         * Null labels skip the dialog, but the code is marked either way. The message is filled
         * from the code's rationale text, the app name, the joined labels and the code's apply
         * text. The dialog's choice is compared by its label text, and the settings label opens
         * the app's details page.
         */
        public void showPermissionRationale(BaseActivity activity, int requestCode, String[] getDeniedPermissionsLabels) {
            if (getDeniedPermissionsLabels != null) {
                String permissionMsg = joinLabels(getDeniedPermissionsLabels);
                String appName = LanguageUtil.getAppName();
                String denyMessage = ResourceUtils.getString(R.string.fs4_permission_denied, getRationaleMessage(requestCode), appName, permissionMsg,getApplyMessage(requestCode));
                activity.showHintConfirmDialog(ResourceUtils.getString(R.string.permission_apply),denyMessage,(choice) -> {

                    if( ResourceUtils.getString(R.string.goto_setting).equals(choice)) {
                        ActivityNavigator.openAppDetailsSettings(activity);
                    }
                },ResourceUtils.getString(R.string.goto_setting),ResourceUtils.getString(R.string.cancel));
            }
            markRequestCode(requestCode);
        }

        /**
         * Joins labels with a slash and no surrounding spaces, so Storage and Camera become
         * Storage/Camera.
         */
        private static String joinLabels(String[] labels) {
            StringBuilder builder = new StringBuilder();
            for (String label : labels) {
                if (builder.length() > 0) {
                    builder.append("/");
                }
                builder.append(label);
            }
            return builder.toString();
        }

        /**
         * Only code 2 has rationale text; every other code gives an empty string in the dialog.
         */
        private static String getRationaleMessage(int requestCode) {
            String message = "";
            switch (requestCode) {
                case 2:
                    message = ResourceUtils.getString(R.string.permission_phone_description);
                    break;

                default:
                    break;

            }
            return message;
        }

        /**
         * Several codes share one message: 6 and 8 share the location text, 3 and 7 the camera
         * text. Any unlisted code falls back to the storage message.
         */
        private static String getApplyMessage(int requestCode){
            String message = "";
            switch (requestCode){
                case 2:
                    message = ResourceUtils.getString(R.string.fs_permission_phone_apply, LanguageUtil.getAppName());
                    break;
                case 9:
                    message = ResourceUtils.getString(R.string.permission_phone_identify_apply);
                    break;
                case 6:
                case 8:
                    message = ResourceUtils.getString(R.string.permission_location_apply);
                    break;
                case 4:
                    message = ResourceUtils.getString(R.string.permission_sms_apply);
                    break;
                case 1:
                    message = ResourceUtils.getString(R.string.fs_permission_storage_apply, LanguageUtil.getAppName());
                    break;
                case 3:
                case 7:
                    message = ResourceUtils.getString(R.string.permission_camera_apply);
                    break;
                case 5:
                    message = ResourceUtils.getString(R.string.permission_audio_apply);
                    break;
                default:
                    message = ResourceUtils.getString(R.string.fs_permission_storage_apply, LanguageUtil.getAppName());
                    break;
            }
            return message;
        }


        /**
         * An unmarked code goes on to the system prompt; a marked one is cancelled, which marks it
         * again with no change to the set.
         */
        private void dispatchRequest(PermissionRequest req, int requestCode) {
            if (!pendingRequestCodes.contains(requestCode)) {
                req.proceed();
            } else {
                req.cancel();
            }
        }

        /**
         * Takes an Integer so the set lookup matches the boxed int keys stored by markRequestCode.
         */
        private boolean isRequestCodeMarked(Integer requestCode) {
            return pendingRequestCodes.contains(requestCode);

        }


    }


    /**
     * Time of the last show in milliseconds. DismissTask compares against it, so a newer show
     * pushes the dismissal back.
     */
    static long lastShownTime;

    static final class DismissTask extends Task {
        View view;

        @Override
        public void run() {
            // Dismisses only if at least 1500 ms have passed since the last show. A task that runs
            // 1000 ms after a show leaves the view in place.
            if(System.currentTimeMillis() - PermissionHelper.lastShownTime >= 1500) {
                PermissionHelper.dismissView(view);
            }
        }
    }

    private static boolean dismissPending = true;
    static void dismissView(View view) {
        dismissWithAnimation(view);
    }

    /**
     * Animates the view out over 300 ms and removes it from its parent when the animation ends.
     */
    private static void dismissWithAnimation(final View view) {
        dismissPending = true;
        ViewAnimator.animateOut(view,300, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(dismissPending) {
                    // The parent check keeps a view that is already detached from causing a cast
                    // of null or a second removal.
                    if(view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            }
        });
    }

}

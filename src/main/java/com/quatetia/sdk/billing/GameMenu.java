/*
 * Keeps a floating button, a delete target and a message bubble in one transparent full-screen
 * container, which attachTo places on a given root or on the activity's decor view. initMenu
 * creates the button, then the delete icon above it, and registers for the accelerometer.
 * updateDeleteIcon shows the icon and marks it selected while the button's corner is over it;
 * hideDeleteIcon then hides the icon and, if it was selected, hides the button. Shakes flip
 * buttonShown and fade the button out or pop it back in, with shakeCooldown suppressing repeats.
 * ActivityHolder must already hold an activity when getInstance is first called, because the
 * constructor reads the screen metrics from it.
 */
package com.quatetia.sdk.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;

import com.quatetia.sdk.core.ActivityHolder;
import com.quatetia.sdk.core.DeviceInfo;
import com.quatetia.sdk.ui.floating.FloatButton;
import com.quatetia.sdk.ui.dialog.WebPageDialog;
import com.quatetia.sdk.ui.view.DeleteFloatIcon;
import com.quatetia.sdk.ui.view.FloatMessage;
import com.quatetia.sdk.utils.DensityUtils;

/**
 * Singleton that owns one transparent full-screen AbsoluteLayout holding the float button, the
 * delete icon and the message bubble. As an accelerometer listener it also toggles the button when
 * the device is shaken.
 */
public class GameMenu implements SensorEventListener {
   /**
    * The single instance is built on the first call, when the holder class is first touched, so
    * the constructor's activity lookup happens at that moment.
    */
   public static GameMenu getInstance() {
      return GameMenu.InstanceHolder.instance;
   }

   private AbsoluteLayout menuContainer;
   private FloatButton floatButton;
   /**
    * A visible bubble is hidden first so it does not stay over the dialog; the dialog opens on
    * whatever activity ActivityHolder holds now.
    */
   public void showVipClub() {
      if (toast != null && toast.view.getVisibility() == View.VISIBLE) {
         toast.hide();
      }
      Activity activity = ActivityHolder.getActivity();
      WebPageDialog dialog = new WebPageDialog(activity, WebPageDialog.PageType.vipClub);
      dialog.show();
   }
   /**
    * Only the latest bubble is kept: showToast removes it from the container before adding a new
    * one, and showVipClub and the delayed task hide it.
    */
   private FloatMessage toast; //弹出消息
   /**
    * After showFloatButton this holds the params object returned by floatButton.getParams(), and
    * refreshLayout writes pendingX into it.
    */
   private AbsoluteLayout.LayoutParams buttonParams; //浮动按钮的节点布局参数配置信息
   /**
    * Both sizes are read once in the constructor; moveView clamps x against screenWidth, while y
    * is clamped against getMenuHeight.
    */
   private int screenHeight;//界面的高度
   private int screenWidth; //界面的宽度
   private int shakeThreshold = 30;
   private DeleteFloatIcon deleteIcon;//删除图标对象
   private int deleteIconHeight;
   private AbsoluteLayout.LayoutParams deleteIconParams;
   private int deleteIconWidth;
   /**
    * Side of the square button in pixels, used for both the FloatButton and its layout params.
    */
   private int buttonSize = 144; //按钮的边长
   /**
    * -1 means no pending move; refreshLayout applies any value of 0 or more once and then resets
    * it to -1.
    */
   private int pendingX = -1; //新方向左边X轴的坐标值
   /**
    * Becomes true only after registerListener succeeds; until then onSensorChanged ignores events
    * and listenForShakes may try again.
    */
   private boolean shakeEnabled = false; //是否响应抖动
   /**
    * The state the next shake flips; hideDeleteIcon sets it to false so that a button dropped on
    * the icon comes back on the next shake.
    */
   private boolean buttonShown = true; //是否显示浮动按钮

   /**
    * Set on every strong reading and cleared by shakeResetTask 500 ms after the last one. Example:
    * strong readings at 0, 200 and 400 ms toggle the button only at 0, and the flag clears at 900
    * ms.
    */
   private boolean shakeCooldown = false;//是否需要冷却时长
   private Runnable shakeResetTask = new Runnable() {
      @Override
      public void run() {
         shakeCooldown = false;
      }
   };

   /**
    * The container gets no children here; initMenu adds them, and attachTo gives it its
    * full-screen size in a parent.
    */
   private GameMenu() {
      final Activity activity = ActivityHolder.getActivity();
      //获取屏幕信息
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
      //创建游戏的菜单容器
      menuContainer = new AbsoluteLayout(activity);
      menuContainer.setTag("SDFSDFGameMenu");
      menuContainer.setBackgroundColor(Color.TRANSPARENT);
   }

   /**
    * Before the container is first measured its measured height is 0, so the screen height is used
    * instead. Example: not yet laid out, screenHeight 1920 gives 1920.
    */
   public int getMenuHeight() {
      int menuH = screenHeight;
      if (menuContainer != null) {
         int measuredHeight = menuContainer.getMeasuredHeight(); //容器计算高度
         menuH = measuredHeight != 0 ? measuredHeight : screenHeight;
      }
      return menuH;
   }

   /**
    * The early return compares against root itself, so with a null root a container already on the
    * decor view is removed and added again. Errors while removing are ignored.
    */
   public void attachTo(ViewGroup root) {
      ViewGroup parent = root == null ? (ViewGroup) ActivityHolder.getActivity().getWindow().getDecorView() : root;
      if (menuContainer.getParent() != null) {
         if (menuContainer.getParent() == root) return; //已经依赖在当前的view 上面
         //移除父部件上面的菜单控件
         try {
            removeFromParent(menuContainer);
         } catch (Exception e) {
         }
      }

      //绑定到屏幕上面
      parent.addView(menuContainer, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));

      // Attaching again re-arms the button's auto-hide timer.
      if (floatButton != null) {
         floatButton.scheduleAutoHide();
      }
   }

   /**
    * 更新删除图标的信息
    */
   public void updateDeleteIcon() {
      // Relies on floatButton being set whenever deleteIcon exists; initMenu creates the button
      // before the icon.
      if (deleteIcon != null) {
         if (deleteIcon.view.getVisibility() != View.VISIBLE) deleteIcon.view.setVisibility(View.VISIBLE);
         // The delete icon is selected whenever the button's top-left corner lies within it. The
         // icon's place is read from its params: an icon just made visible is not laid out yet.
         if (floatButton.getX() > deleteIconParams.x && floatButton.getY() > deleteIconParams.y
                 && floatButton.getX() < deleteIconParams.x + deleteIconWidth && floatButton.getY() < deleteIconParams.y + deleteIconHeight) {
            // Example: icon at x 240, y 1710, 600 by 210 px; a button at (500, 1800) selects it,
            // one at (240, 1800) does not, because the bounds are strict.
            deleteIcon.setSelected(true);
         } else {
            deleteIcon.setSelected(false);
         }
      }
   }

   /**
    * 隐藏删除图标
    *
    * @return 浮动按钮是否因停在删除图标上而被隐藏
    */
   public boolean hideDeleteIcon() {
      // Selection is cleared here, so the next drag starts with the icon unselected.
      boolean buttonHidden = false;
      if (deleteIcon != null) {
         deleteIcon.view.setVisibility(View.GONE);
         if (deleteIcon.isSelected()) {
            buttonHidden = true;
            floatButton.setVisibility(View.GONE);
            buttonShown = false; // so that the next shake shows it again
            deleteIcon.setSelected(false);
         }
      }
      return buttonHidden;
   }


   private void initDeleteIcon() {
      if (deleteIcon == null) {
         // size[0] and size[1] are used as screen width and height; they come from DeviceInfo
         // rather than the fields read in the constructor.
         int[] size = DeviceInfo.getScreenSize(ActivityHolder.getContext());
         deleteIconWidth = DensityUtils.dpToPx(200f);
         deleteIconHeight = DensityUtils.dpToPx(70f);
         deleteIcon = DeleteFloatIcon.create(ActivityHolder.getActivity());
         // Centred horizontally at the bottom edge. Example: screen 1080 px wide, icon 200 dp at
         // density 3 = 600 px, so x = (1080 - 600) / 2 = 240.
         deleteIconParams = new AbsoluteLayout.LayoutParams(deleteIconWidth, deleteIconHeight, (size[0] - deleteIconWidth) / 2, size[1] - deleteIconHeight);
         menuContainer.addView(deleteIcon.view, deleteIconParams);
         // The icon starts hidden and only appears through updateDeleteIcon.
         hideDeleteIcon();
      }
   }

   /**
    * The message is dropped unless the button is visible and no bubble is showing. Auto-hide is
    * cancelled so the button stays while the bubble is up.
    */
   public void showToast(String message) {
      if (floatButton != null && floatButton.getVisibility() == View.VISIBLE) {
         if (toast == null || toast.view.getVisibility() != View.VISIBLE) {
            floatButton.cancelAutoHide();
            // The bubble before is done with: it leaves the container.
            if (toast != null) menuContainer.removeView(toast.view);
            toast = FloatMessage.create(ActivityHolder.getActivity());
            toast.setText(message);

            // An unconstrained measure gives the bubble's natural size, which the right-side
            // placement needs before layout.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            toast.view.measure(widthSpec, heightSpec);
            // The bubble's top lines up with the button's top.
            int bubbleX = 0, bubbleY = (int) floatButton.getY();
            if (floatButton.isOnLeft()) {
               bubbleX = (int) (floatButton.getX() + floatButton.getMeasuredWidth());
            } else {
               // On the right side the bubble ends where the button starts. Example: screen 1080,
               // button 144, bubble 400 gives x = 1080 - (144 + 400) = 536.
               bubbleX = DeviceInfo.getScreenSize(ActivityHolder.getContext())[0] - (floatButton.getMeasuredWidth() + toast.view.getMeasuredWidth());
            }
            //弹出消息放置再合适的位置上面
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, bubbleX, bubbleY);
            menuContainer.addView(toast.view, params);
            toast.view.setVisibility(View.VISIBLE);
            toast.show(floatButton.isOnLeft());
            // After 3 s this bubble hides and auto-hide is re-armed, unless the bubble was already
            // closed, for example by showVipClub; a button removed meanwhile (logout) has none.
            final FloatMessage shown = toast;
            toast.view.postDelayed(new Runnable() {

               @Override
               public void run() {
                  if (shown.view.getVisibility() == View.VISIBLE) {
                     if (floatButton != null) floatButton.scheduleAutoHide();
                     shown.hide();
                  }
               }
            }, 3000);
         }
      }
   }

   /**
    * An existing button is only made visible again and told via onShown; otherwise a new one
    * starts at (0, 200) unless restorePosition supplies another place.
    */
   private void showFloatButton() {
      if (floatButton != null) {
         if (floatButton.getVisibility() != View.VISIBLE) {
            floatButton.setVisibility(View.VISIBLE);
            floatButton.onShown();
         }
      } else {
         floatButton = new FloatButton(ActivityHolder.getActivity(), buttonSize);
         buttonParams = new AbsoluteLayout.LayoutParams(buttonSize, buttonSize, 0, 200);
         floatButton.setParams(buttonParams);
         floatButton.restorePosition();
         // The params are read back because restorePosition may have changed them, and the
         // container must get the final ones.
         buttonParams = floatButton.getParams();
         menuContainer.addView(floatButton, buttonParams);
         // Places and clamps the button inside the screen straight away rather than waiting for a
         // layout pass.
         moveView(floatButton, buttonParams.x, buttonParams.y);
         floatButton.invalidate();
         floatButton.scheduleAutoHide();
      }
   }

   /**
    * Does nothing for a view that has no parent.
    */
   private void removeFromParent(View child) {
      ViewGroup parent = ((ViewGroup) child.getParent());
      if (parent != null) {
         parent.removeView(child);
      }
   }

   /**
    * Hidden views are left where they are. Example: screen 1080, view 144 wide, x 1000 becomes 936
    * and y -20 becomes 0. layout() moves the view at once but does not change its LayoutParams.
    */
   public void moveView(View view, int x, int y) {
      if (view.getVisibility() == View.VISIBLE) {
         if (x < 0) x = 0;
         if (x > screenWidth - view.getMeasuredWidth()) {
            x = screenWidth - view.getMeasuredWidth();
         }
         if (y < 0) y = 0;
         if (y > getMenuHeight() - view.getMeasuredHeight()) {
            y = getMenuHeight() - view.getMeasuredHeight();
         }
         int right = x + view.getMeasuredWidth();
         int bottom = y + view.getMeasuredHeight();
         view.layout(x, y, right, bottom);
         view.invalidate();
      }
   }

   /**
    * After this, showFloatButton builds a new button, and the delayed bubble task skips its
    * auto-hide call.
    */
   public void removeFloatButton() {
      if (floatButton != null) {
         removeFromParent(floatButton);
         floatButton = null;
      }
   }


   /**
    * A pending x is written into the button's params before moving, so the new place also holds in
    * later layout passes.
    */
   public void refreshLayout() {
      if (floatButton != null) {
         floatButton.invalidate();
         if (pendingX >= 0) {
            buttonParams.x = pendingX;
            pendingX = -1;
            moveView(floatButton, buttonParams.x, buttonParams.y);
         }
      }

      if (menuContainer != null) {
         menuContainer.invalidate();
      }
   }

   /**
    * Calling again re-shows a hidden button, but the icon and the sensor listener are added only
    * once.
    */
   public void initMenu() {
      // The button is created first, so the delete icon is added after it and drawn above it.
      showFloatButton(); //初始化浮动的按钮
      initDeleteIcon();
      listenForShakes();
   }

   /**
    * Registers once for the accelerometer; shakes are answered only once registered.
    */
   private void listenForShakes() {
      if (!shakeEnabled) {
         SensorManager sensorManager = (SensorManager) ActivityHolder.getContext().getSystemService(Context.SENSOR_SERVICE);
         Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         // With no accelerometer, or if registering fails, the flag stays false and shakes are
         // never answered.
         shakeEnabled = accelerometer != null && sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
      }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {

   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      if (shakeEnabled) {
         int sensorType = event.sensor.getType();
         float[] values = event.values;

         if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // A shake is any axis beyond 16 m/s², which is well above the 9.81 of gravity alone at
            // rest. Example: values (3, 17.2, 8) trigger it.
            if ((Math.abs(values[0]) > 16.0F) || (Math.abs(values[1]) > 16.0F) || (Math.abs(values[2]) > 16.0F)) {
               onShake();

               shakeCooldown = true;
               // Removing the pending reset before posting again restarts the 500 ms window on
               // every strong reading.
               menuContainer.removeCallbacks(shakeResetTask);
               menuContainer.postDelayed(shakeResetTask, 500);
            }
         }
      }
   }

   private void onShake() {
      // isShown is false while the container or any ancestor is hidden or detached, so shakes do
      // nothing then.
      if (menuContainer.isShown() && !shakeCooldown) {
         //切换浮动按钮的显示状态
         try {
            // Applies any pending position before the button is animated.
            refreshLayout();
            if (buttonShown) {
               buttonShown = false;
               fadeOutButton();
            } else {
               buttonShown = true;
               fadeInButton();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Touch is turned off at once so a fading button cannot be tapped, and fillAfter keeps it
    * transparent until it becomes GONE.
    */
   private void fadeOutButton() {
      floatButton.cancelAutoHide();
      floatButton.setTouchable(false);

      AlphaAnimation animation = new AlphaAnimation(1f, 0f);
      animation.setDuration(300);
      animation.setFillAfter(true);

      animation.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            floatButton.setVisibility(View.GONE);
         }
      });
      floatButton.startAnimation(animation);
   }

   /**
    * Alpha rises from 0 to 1 over 300 ms while three scale steps around the centre run back to
    * back: out to 1.5, down to 0.8, then back to 1.0, ending at 450 ms.
    */
   private void fadeInButton() {
      floatButton.cancelAutoHide();

      AnimationSet animSet = new AnimationSet(true);
      AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
      alpha.setDuration(300);
      alpha.setFillAfter(true);

      animSet.addAnimation(alpha);

      ScaleAnimation growScale = new ScaleAnimation(0f, 1.5f, 0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      growScale.setDuration(150);

      ScaleAnimation shrinkScale = new ScaleAnimation(1.5f, 0.8f, 1.5f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      shrinkScale.setDuration(150);
      shrinkScale.setStartOffset(150);

      ScaleAnimation settleScale = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      settleScale.setDuration(150);
      settleScale.setFillAfter(true);
      settleScale.setStartOffset(300);

      animSet.addAnimation(growScale);
      animSet.addAnimation(shrinkScale);
      animSet.addAnimation(settleScale);

      // A GONE view runs no animation, so the button shows before the pop-in starts.
      floatButton.setVisibility(View.VISIBLE);
      animSet.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            // At the end, auto-hide is cancelled before being scheduled, so only one timer is
            // pending, and touch is turned back on.
            floatButton.setVisibility(View.VISIBLE);
            floatButton.cancelAutoHide();
            floatButton.scheduleAutoHide();
            floatButton.setTouchable(true);
         }
      });
      floatButton.startAnimation(animSet);
   }
   /**
    * The instance is created once, the first time the JVM loads this class.
    */
   private static class InstanceHolder {
      private static final GameMenu instance = new GameMenu();
   }
}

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
 * side panel and the message bubble. As an accelerometer listener it also toggles the button when
 * the device is shaken.
 */
public class GameMenu implements SensorEventListener {
   public static GameMenu getInstance() {
      return GameMenu.InstanceHolder.instance;
   }

   private AbsoluteLayout menuContainer;
   private FloatButton floatButton;
   public void showVipClub() {
      // Close any open bubble before the VIP page dialog covers the screen.
      if (toast != null && toast.view.getVisibility() == View.VISIBLE) {
         toast.hide();
      }
      Activity activity = ActivityHolder.getActivity();
      WebPageDialog dialog = new WebPageDialog(activity, WebPageDialog.PageType.vipClub);
      dialog.show();
   }
   private FloatMessage toast; //弹出消息
   private AbsoluteLayout.LayoutParams buttonParams; //浮动按钮的节点布局参数配置信息
   private int screenHeight;//界面的高度
   private int screenWidth; //界面的宽度
   private int shakeThreshold = 30;
   private DeleteFloatIcon sidePanel;//侧边栏对象
   private int panelHeight;
   private AbsoluteLayout.LayoutParams panelParams;
   private int panelWidth;
   private int buttonSize = 144; //按钮的边长
   private int pendingX = -1; //新方向左边X轴的坐标值
   private boolean shakeEnabled = false; //是否响应抖动
   private boolean panelVisibleToggle = true; //是否显示面板

   private boolean shakeCooldown = false;//是否需要冷却时长
   private Runnable shakeResetTask = new Runnable() {
      @Override
      public void run() {
         shakeCooldown = false;
      }
   };

   private GameMenu() {
      final Activity activity = ActivityHolder.getActivity();
      //获取屏幕信息
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
      //创建游戏的菜单容器
      menuContainer = new AbsoluteLayout(activity);
      menuContainer.setTag("SDFSDFGameMenu");
      menuContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));
   }

   public int getMenuHeight() {
      int menuH = screenHeight;
      if (menuContainer != null) {
         int mH = menuContainer.getMeasuredHeight(); //容器计算高度
         // The measured height is 0 until the first measure pass, so the screen height stands in
         // until then.
         menuH = mH != 0 ? mH : screenHeight;
      }
      return menuH;
   }

   public void attachTo(ViewGroup root) {
      ViewGroup parent = root == null ? (ViewGroup) ActivityHolder.getActivity().getWindow().getDecorView() : root;
      if (menuContainer.getParent() != null) {
         // This compares against root, not parent. With a null root the container is always
         // removed and re-added to the decor view.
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

      // Every attach restarts the button's auto-hide timer.
      if (floatButton != null) {
         floatButton.scheduleAutoHide();
      }
   }

   /**
    * 更新侧边面板的信息
    */
   public void updateSidePanel() {
      if (sidePanel != null) {
         if (sidePanel.view.getVisibility() != View.VISIBLE) sidePanel.view.setVisibility(View.VISIBLE);
         // The panel is active whenever the button's top-left corner lies within the panel. The
         // panel's place is read from its params: a panel just made visible is not laid out yet.
         if (floatButton.getX() > panelParams.x && floatButton.getY() > panelParams.y
                 && floatButton.getX() < panelParams.x + panelWidth && floatButton.getY() < panelParams.y + panelHeight) {
            sidePanel.setSelected(true);
         } else {
            sidePanel.setSelected(false);
         }
      }
   }

   /**
    * 隐藏侧边面板
    *
    * @return 浮动按钮是否因停在侧边面板上而被隐藏
    */
   public boolean hideSidePanel() {
      boolean isStartHiding = false;
      if (sidePanel != null) {
         sidePanel.view.setVisibility(View.GONE);
         if (sidePanel.isSelected()) {
            isStartHiding = true;
            floatButton.setVisibility(View.GONE);
            panelVisibleToggle = false; // so that the next shake shows it again
            sidePanel.setSelected(false);
         }
      }
      return isStartHiding;
   }


   private void initSidePanel() {
      if (sidePanel == null) {
         int[] size = DeviceInfo.getScreenSize(ActivityHolder.getContext());
         panelWidth = DensityUtils.dpToPx(200f);
         panelHeight = DensityUtils.dpToPx(70f);
         sidePanel = DeleteFloatIcon.create(ActivityHolder.getActivity());
         // Centred horizontally at the bottom edge. Example: screen 1080 px wide, panel 200 dp at
         // density 3 = 600 px, so x = (1080 - 600) / 2 = 240.
         panelParams = new AbsoluteLayout.LayoutParams(panelWidth, panelHeight, (size[0] - panelWidth) / 2, size[1] - panelHeight);
         menuContainer.addView(sidePanel.view, panelParams);
         // The panel starts hidden and only appears through updateSidePanel.
         hideSidePanel();
      }
   }

   public void showToast(String message) {
      if (floatButton != null && floatButton.getVisibility() == View.VISIBLE) {
         // Only one bubble at a time; a message arriving while one is visible is dropped.
         if (toast == null || toast.view.getVisibility() != View.VISIBLE) {
            floatButton.cancelAutoHide();
            // The bubble before is done with: it leaves the container.
            if (toast != null) menuContainer.removeView(toast.view);
            toast = FloatMessage.create(ActivityHolder.getActivity());
            toast.setText(message);

            // UNSPECIFIED lets the bubble report its natural size, which is needed to place it
            // beside the button.
            int vSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            toast.view.measure(vSpec, hSpec);
            int margin_x = 0, margin_y = (int) floatButton.getY();
            // On the left, the bubble starts at the button's right edge. On the right, it ends one
            // button width from the screen edge. Example: screen 1080, button 144, bubble 300
            // gives x = 1080 - 444 = 636.
            if (floatButton.isOnLeft()) {
               margin_x = (int) (floatButton.getX() + floatButton.getMeasuredWidth());
            } else {
               margin_x = DeviceInfo.getScreenSize(ActivityHolder.getContext())[0] - (floatButton.getMeasuredWidth() + toast.view.getMeasuredWidth());
            }
            //弹出消息放置再合适的位置上面
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, margin_x, margin_y);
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

   private void showFloatButton() {
      if (floatButton != null) {
         if (floatButton.getVisibility() != View.VISIBLE) {
            floatButton.setVisibility(View.VISIBLE);
            floatButton.onShown();
         }
      } else {
         floatButton = new FloatButton(ActivityHolder.getActivity(), buttonSize);
         // Default spot (0, 200) until restorePosition applies a saved one. The params are re-read
         // afterwards so the container gets the ones it set.
         buttonParams = new AbsoluteLayout.LayoutParams(buttonSize, buttonSize, 0, 200);
         floatButton.setParams(buttonParams);
         floatButton.restorePosition();
         buttonParams = floatButton.getParams();
         menuContainer.addView(floatButton, buttonParams);
         // Goes through moveView so a restored position outside the screen is clamped.
         moveView(floatButton, buttonParams.x, buttonParams.y);
         floatButton.invalidate();
         floatButton.scheduleAutoHide();
      }
   }

   private void removeFromParent(View child) {
      ViewGroup parent = ((ViewGroup) child.getParent());
      if (parent != null) {
         parent.removeView(child);
      }
   }

   /**
    * Clamps a VISIBLE view to x in [0, screenWidth - width] and y in [0, menu height - height];
    * other views are left untouched. Example: width 1080, view 144, x = 1000 becomes 936.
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

   public void removeFloatButton() {
      // Clearing the reference lets the next initMenu build a new button.
      if (floatButton != null) {
         removeFromParent(floatButton);
         floatButton = null;
      }
   }


   public void refreshLayout() {
      if (floatButton != null) {
         floatButton.invalidate();
         // -1 means no pending x; a pending value is applied once, then cleared.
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

   public void initMenu() {
      // The button is created first, so the side panel is added after it and drawn above it.
      showFloatButton(); //初始化浮动的按钮
      initSidePanel();
      listenForShakes();
   }

   /**
    * Registers once for the accelerometer; shakes are answered only once registered.
    */
   private void listenForShakes() {
      if (!shakeEnabled) {
         SensorManager sensorManager = (SensorManager) ActivityHolder.getContext().getSystemService(Context.SENSOR_SERVICE);
         Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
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
            // A shake is any axis above 16 m/s² in magnitude. Gravity alone is about 9.8 on one
            // axis, so a device lying still never triggers it.
            if ((Math.abs(values[0]) > 16.0F) || (Math.abs(values[1]) > 16.0F) || (Math.abs(values[2]) > 16.0F)) {
               onShake();

               // The flag is set only after onShake has checked it, so the first strong reading
               // toggles the button and later ones are ignored.
               shakeCooldown = true;
               // Each strong reading restarts the 500 ms window, so a continuous shake counts as a
               // single toggle.
               menuContainer.removeCallbacks(shakeResetTask);
               menuContainer.postDelayed(shakeResetTask, 500);
            }
         }
      }
   }

   private void onShake() {
      // isShown is false while the container is detached or hidden, so shakes only act on a
      // visible menu.
      if (menuContainer.isShown() && !shakeCooldown) {
         //切换浮动按钮的显示状态
         try {
            refreshLayout();
            // The flag holds the target state and flips before the animation starts, so a second
            // shake reverses it.
            if (panelVisibleToggle) {
               panelVisibleToggle = false;
               fadeOutButton();
            } else {
               panelVisibleToggle = true;
               fadeInButton();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   private void fadeOutButton() {
      floatButton.cancelAutoHide();
      // Touch is off during the fade. setFillAfter keeps the button transparent until it becomes
      // GONE at the end.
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

   private void fadeInButton() {
      floatButton.cancelAutoHide();

      // Alpha runs 0–300 ms. Scale runs 0→1.5 (0–150 ms), 1.5→0.8 (150–300 ms), then 0.8→1.0
      // (300–450 ms), all around the centre.
      AnimationSet animSet = new AnimationSet(true);
      AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
      alpha.setDuration(300);
      alpha.setFillAfter(true);

      animSet.addAnimation(alpha);

      ScaleAnimation sa1f0_s15f0 = new ScaleAnimation(0f, 1.5f, 0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      sa1f0_s15f0.setDuration(150);

      ScaleAnimation sa1f5_s08f0 = new ScaleAnimation(1.5f, 0.8f, 1.5f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      sa1f5_s08f0.setDuration(150);
      sa1f5_s08f0.setStartOffset(150);

      ScaleAnimation sa08f0_s10f0 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      sa08f0_s10f0.setDuration(150);
      sa08f0_s10f0.setFillAfter(true);
      sa08f0_s10f0.setStartOffset(300);

      animSet.addAnimation(sa1f0_s15f0);
      animSet.addAnimation(sa1f5_s08f0);
      animSet.addAnimation(sa08f0_s10f0);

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
            // Touch and auto-hide come back only after the whole pop-in finishes.
            floatButton.setVisibility(View.VISIBLE);
            floatButton.cancelAutoHide();
            floatButton.scheduleAutoHide();
            floatButton.setTouchable(true);
         }
      });
      floatButton.startAnimation(animSet);
   }
   /**
    * Built on the first getInstance. The constructor reads ActivityHolder's activity, so one must
    * be registered by then.
    */
   private static class InstanceHolder {
      private static final GameMenu instance = new GameMenu();
   }
}

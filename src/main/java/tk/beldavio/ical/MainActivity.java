/*
 * Runs a navigation-drawer shell that shows one fragment at a time in a single container. Drawer
 * items, the header and the settings, overflow and support buttons all go through selectMenuItem.
 * Fragment requests then pass through startFragmentDelayed, startFragmentNow and
 * startFragmentOrChooser to createAndShowFragment and showFragment. When no default calendar is
 * set, a calendar fragment is first stored as pending while the chooser opens. It is replayed from
 * onCalendarChosen or from a successful request-400 result, and dropped on cancel. Back-stack
 * changes call refreshUi, which resets the drawer indicator, the menu selection and the visible
 * fragment; setContentView must run first because it binds every view field the other methods
 * read.
 */
package tk.beldavio.ical;

import app.fragments.BaseCalendarFragment;
import app.fragments.CalendarBaseFragment;
import app.fragments.DashboardFragment;
import app.fragments.ExportFragment;
import app.fragments.FavoriteImportFragment;
import app.schedule.ExportOptionsFragment;
import app.schedule.ImportSettingsFragment;
import app.schedule.TransferSettingsFragment;
import app.calendar.create.CalDavScheduleFragment;
import app.calendar.ui.ChooseCalendarFragment;
import app.ui.fragment.CalendarTransferFragment;
import app.ui.fragment.ToolsFragment;
import app.ui2.RatingActivity;
import app.support.CalendarTools;
import app.support.DialogFactory;
import app.support.LogReportListener;
import app.resources.DimenIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import settings.SettingsFragment;
import calendar.manager.CalendarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.CalendarView;

/**
 * Abstract, so a subclass supplies the layout through setContentView. The class listens to the
 * fragment manager from onCreate to onDestroy and to the lifecycle manager from onResume to
 * onPause.
 */
public abstract class MainActivity extends RatingActivity implements NavigationView.OnNavigationItemSelectedListener,
      FragmentManager.OnBackStackChangedListener, CalendarManager.CalendarListener {

   private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

   private DrawerLayout drawerLayout;

   private ImageView menuButton;

   /**
    * Set just before showFragment's clearing pop, so the onBackStackChanged call that pop causes
    * skips refreshUi once and then resets the flag.
    */
   private boolean suppressRefresh = false;

   private NavigationView navigationView;

   private View.OnClickListener navigationClickListener;

   private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

   /**
    * These four fields are written together by setPendingFragment; a non-null class means a
    * fragment is waiting for a calendar to be chosen.
    */
   private Class pendingFragmentClass;

   private Bundle pendingFragmentArgs;

   private int pendingRequestCode;

   private boolean pendingAddToBackStack;

   /**
    * This and lastFragmentName hold the class and time of the last accepted showFragment call, for
    * its one-second debounce.
    */
   private long lastFragmentShownTime;

   private String lastFragmentName;

   private Preferences preferences;

   /**
    * Mirrored into the static CalendarView.animateVisibility by setAnimateTransitions, so changing
    * it affects every calendar view as well.
    */
   private boolean animateTransitions = true;

   /**
    * Shared by the settings, overflow and support views; the clicked view's id picks the branch in
    * selectMenuItem.
    */
   private View.OnClickListener viewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         selectMenuItem(v.getId());
      }
   };

   private final View.OnClickListener backListener = v -> onBackPressed();

   /**
    * The settings button wins if it is selected; otherwise the first checked leaf item in menu
    * order is returned, and 0 means nothing is checked. onSaveInstanceState stores the result.
    */
   private int getCheckedMenuId() {
      if (menuButton.isSelected()) {
         return ViewIds.settingsButton;
      } else {
         for (int i = 0; i < navigationView.getMenu().size(); ++i) {
            int checkedId = findCheckedItemId(navigationView.getMenu().getItem(i));

            if (checkedId != 0) {
               return checkedId;
            }
         }

         return 0;
      }
   }

   /**
    * Depth-first search: a leaf returns its id only if checked, and an item that owns a submenu is
    * never tested itself, only its children.
    */
   private int findCheckedItemId(MenuItem item) {
      if (item.getSubMenu() == null) {
         if (item.isChecked()) {
            return item.getItemId();
         }
      } else {
         for (int i = 0; i < item.getSubMenu().size(); ++i) {
            int checkedId = findCheckedItemId(item.getSubMenu().getItem(i));

            if (checkedId != 0) {
               return checkedId;
            }
         }
      }

      return 0;
   }

   /**
    * Example: showing the same class at t=5000 ms and again at t=5600 ms drops the second call. A
    * call at t=6100 is accepted, because only accepted calls update the stored time and name.
    */
   private void showFragment(Fragment fragment, boolean addToBackStack, boolean clearBackStack) {
      String name = fragment.getClass().getName();
      long currentTimeMillis = System.currentTimeMillis();

      // Ignore a repeated request for the same fragment within one second
      if (!(lastFragmentName != null && lastFragmentShownTime != 0 && currentTimeMillis - lastFragmentShownTime < 1000 &&
            TextUtils.equals(lastFragmentName, name))) {
         lastFragmentShownTime = currentTimeMillis;
         lastFragmentName = name;

         // popBackStack is asynchronous, so this clearing pop removes one entry later; the flag
         // keeps its back-stack callback from refreshing a fragment about to be replaced.
         if (clearBackStack) {
            suppressRefresh = true;
            getSupportFragmentManager().popBackStack();
         }

         FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

         // Fade animations are used only when no expanded action view had to be collapsed and the
         // user setting allows them.
         if (!(getSupportActionBar().collapseActionView())) {
            if (animateTransitions) {
               fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            }
         }

         // Pushing adds the new fragment on top, tagged and named by its class, and hides the
         // current one, so popping the entry shows the hidden fragment again.
         if (addToBackStack) {
            BaseCalendarFragment currentFragment = getCalendarFragment();

            fragmentTransaction.add(ViewIds.fragmentContainer, fragment, fragment.getClass().getName());

            if (currentFragment != null) {
               fragmentTransaction.hide(currentFragment);
            }

            fragmentTransaction.addToBackStack(fragment.getClass().getName());
         } else {
            // Popping inclusively to the first entry empties the whole stack at once, so the
            // replace below swaps the root fragment.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
               getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(0).getId(),
                     FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            fragmentTransaction.replace(ViewIds.fragmentContainer, fragment);
         }

         // Unlike commit, this does not throw after the state is saved; the transaction may then
         // be missing if the activity is restored.
         fragmentTransaction.commitAllowingStateLoss();
         updateMenuSelection(fragment, addToBackStack);
      }
   }

   /**
    * Writes into the caller's bundle, so args must be non-null and is changed in place. Without a
    * "baseCalendar" key, the current fragment's base calendar is copied. The top calendar is
    * copied only for a pushed fragment opened over something other than the dashboard.
    */
   private void createAndShowFragment(Class clazz, Bundle args, int requestCode, boolean backStack, boolean clearBackStack) {
      final Fragment fragment = Fragment.instantiate(this, clazz.getName());
      args.putInt("requestCode", requestCode);

      if (!args.containsKey("baseCalendar")) {
         BaseCalendarFragment fragmentByPos = getCalendarFragment();
         boolean selectFavorites = fragmentByPos instanceof DashboardFragment;
         AndroidCalendar baseCalendar = fragmentByPos.getBaseCalendar();
         AndroidCalendar topCalendar = backStack && !selectFavorites ? fragmentByPos.getTopCalendar() : null;
         BaseCalendarFragment.putCalendars(args, baseCalendar, topCalendar);
      }

      fragment.setArguments(args);
      showFragment(fragment, backStack, clearBackStack);
   }

   /**
    * Stores the arguments as given; clearBackStack is not kept, and both replay paths pass false
    * for it.
    */
   private void setPendingFragment(Class pendingFragmentClass, Bundle pendingFragmentArgs, int pendingRequestCode, boolean addToBackStack) {
      this.pendingFragmentClass = pendingFragmentClass;
      this.pendingFragmentArgs = pendingFragmentArgs;
      this.pendingRequestCode = pendingRequestCode;
      this.pendingAddToBackStack = addToBackStack;
   }

   /**
    * Clears every leaf item and the settings button, so after this getCheckedMenuId returns 0.
    */
   private void uncheckAllMenuItems() {
      for (int i = 0; i < navigationView.getMenu().size(); ++i) {
         uncheckMenuItem(navigationView.getMenu().getItem(i));
      }

      setMenuButtonSelected(false);
   }

   private void uncheckMenuItem(MenuItem item) {
      if (item.getSubMenu() != null) {
         for (int i = 0; i < item.getSubMenu().size(); ++i) {
            uncheckMenuItem(item.getSubMenu().getItem(i));
         }
      } else {
         item.setChecked(false);
      }
   }

   /**
    * The dashboard at the root shows no menu selection, so the selection is cleared there. Any
    * visible calendar fragment then gets both refresh() and onVisible().
    */
   private void refreshUi() {
      updateDrawerIndicator();
      BaseCalendarFragment fragmentByTag = getCalendarFragment();

      if (fragmentByTag != null) {
         if (fragmentByTag instanceof DashboardFragment && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            uncheckAllMenuItems();
         }

         fragmentByTag.refresh();
         refreshFragment(fragmentByTag);
      }
   }

   /**
    * The hamburger shows only at the root. With entries on the stack, the toolbar button pops one
    * entry; at the root the toggle's original listener, captured in setContentView, is restored.
    */
   private void updateDrawerIndicator() {
      int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
      drawerToggle.setDrawerIndicatorEnabled(backStackCount == 0);

      if (backStackCount > 0) {
         drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               getCalendarFragment();
               getSupportFragmentManager().popBackStack();
            }
         });
      } else {
         drawerToggle.setToolbarNavigationClickListener(navigationClickListener);
      }
   }

   /**
    * When pushing, an existing check is kept if any top-level item or first-level submenu item is
    * checked. Otherwise all checks are cleared and the item mapped from the fragment's type is
    * checked. The dashboard and unmapped types leave nothing checked.
    */
   private void updateMenuSelection(Fragment fragment, boolean addToBackStack) {
      int beginFieldId = 0;

      if (addToBackStack) {
         // Keep the current selection while a menu item is still checked
         for (int i = 0; i < navigationView.getMenu().size(); ++i) {
            MenuItem menuItem = navigationView.getMenu().getItem(i);

            if (menuItem.getSubMenu() != null) {
               for (int i1 = 0; i1 < menuItem.getSubMenu().size(); ++i1) {
                  if (menuItem.getSubMenu().getItem(i1).isChecked()) {
                     return;
                  }
               }
            } else if (menuItem.isChecked()) {
               return;
            }
         }
      }

      uncheckAllMenuItems();

      if (!(fragment instanceof DashboardFragment)) {
         if (fragment instanceof FavoriteImportFragment) {
            beginFieldId = ViewIds.menuImport;
         } else if (fragment instanceof ExportFragment) {
            beginFieldId = ViewIds.menuExport;
         } else if (fragment instanceof ChooseCalendarFragment) {
            beginFieldId = ViewIds.menuChooseCalendar;
         } else if (fragment instanceof SettingsFragment) {
            beginFieldId = ViewIds.settingsButton;
         } else if (fragment instanceof CalDavScheduleFragment) {
            beginFieldId = ViewIds.menuCalDav;
         } else if (fragment instanceof ImportSettingsFragment) {
            beginFieldId = ViewIds.menuImportSettings;
         } else if (fragment instanceof ExportOptionsFragment) {
            beginFieldId = ViewIds.menuExportOptions;
         } else if (fragment instanceof ToolsFragment) {
            beginFieldId = ViewIds.menuTools;
         } else if (fragment instanceof TransferSettingsFragment) {
            beginFieldId = ViewIds.menuTransferSettings;
         } else if (fragment instanceof CalendarTransferFragment) {
            beginFieldId = ViewIds.menuTransfer;
         }

         if (beginFieldId != 0) {
            // Settings is a separate button, not a menu item, so it is marked through
            // setMenuButtonSelected instead of findItem.
            if (beginFieldId == ViewIds.settingsButton) {
               setMenuButtonSelected(true);
            } else {
               navigationView.getMenu().findItem(beginFieldId).setChecked(true);
            }

         }
      }
   }

   /**
    * Only BaseCalendarFragment has onVisible; other fragments are skipped.
    */
   private void refreshFragment(Fragment fragment) {
      if (!(fragment instanceof BaseCalendarFragment)) {
         return;
      }

      ((BaseCalendarFragment) fragment).onVisible();
   }

   /**
    * The selected flag is what getCheckedMenuId reads; the tint is only its visible sign.
    */
   private void setMenuButtonSelected(boolean selected) {
      menuButton.setSelected(selected);

      if (selected) {
         menuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, DimenIds.selectedTint));
      } else {
         menuButton.clearColorFilter();
      }
   }

   /**
    * Returns true for fragment-opening ids, so onNavigationItemSelected checks the item. It also
    * returns true for an unknown id. Overflow and support return false and only act and close the
    * drawer. The chooser uses request code 400, which onActivityResult treats as a chooser result.
    */
   public boolean selectMenuItem(int id) {
      if (id == ViewIds.settingsButton) {
         startFragmentDelayed(SettingsFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.menuChooseCalendar) {
         Bundle args = ChooseCalendarFragment.createArguments(true, null);
         startFragmentDelayed(ChooseCalendarFragment.class, args, 400, false);
      } else if (id == ViewIds.menuCalDav) {
         startFragmentDelayed(CalDavScheduleFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.menuImport) {
         startFragmentDelayed(FavoriteImportFragment.class, FavoriteImportFragment.createArguments(true, getDefaultCalendar(), false, null), 0,
               false);
      } else if (id == ViewIds.menuExport) {
         startFragmentDelayed(ExportFragment.class, ExportFragment.createArgs(true, getDefaultCalendar(), false, null, null), 0, false);
      } else if (id == ViewIds.menuTransfer) {
         startFragmentDelayed(CalendarTransferFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.menuExportOptions) {
         startFragmentDelayed(ExportOptionsFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.menuImportSettings) {
         startFragmentDelayed(ImportSettingsFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.menuTransferSettings) {
         startFragmentDelayed(TransferSettingsFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.menuTools) {
         startFragmentDelayed(ToolsFragment.class, new Bundle(), 0, false);
      } else if (id == ViewIds.overflowButton) {
         if (getToolbar() != null) {
            getToolbar().showOverflowMenu();
         }

         drawerLayout.closeDrawer(8388611);
         return false;
      } else if (id == ViewIds.supportButton) {
         DialogFactory.showFailureDialog(this, new LogReportListener(this, "support"), null);
         drawerLayout.closeDrawer(8388611);
         return false;
      }

      drawerLayout.closeDrawer(8388611);
      return true;
   }

   /**
    * The chooser detour applies only to CalendarBaseFragment subclasses that are not the chooser
    * itself, which prevents a loop. The calendar view is clicked with a null view to start it.
    */
   public void startFragmentOrChooser(Class clazz, Bundle args, int requestCode, boolean backStack, boolean clearBackStack) {
      // Without a top calendar the chooser is shown first and the fragment is started afterwards
      if (getDefaultCalendar() == null && CalendarBaseFragment.class.isAssignableFrom(clazz) &&
            !ChooseCalendarFragment.class.isAssignableFrom(clazz)) {
         setPendingFragment(clazz, args, requestCode, backStack);
         logger.info("Starting calendar chooser and pushing intent back.");

         getCalendarView().onClick(null);
      } else {
         createAndShowFragment(clazz, args, requestCode, backStack, clearBackStack);
      }
   }

   @Override
   public boolean onNavigationItemSelected(MenuItem item) {
      // A true result from selectMenuItem means a fragment was requested, so the item is checked
      // at once; updateMenuSelection may change it once the fragment is shown.
      if (selectMenuItem(item.getItemId())) {
         item.setChecked(true);

         return true;
      } else {
         return false;
      }
   }

   @Override
   public void onBackStackChanged() {
      // The flag is reset on every call, so it suppresses at most one refresh.
      if (!suppressRefresh) {
         refreshUi();
      }

      suppressRefresh = false;
   }

   @Override
   public void onCalendarChosen(AndroidCalendar baseCalendar) {
      if (isFinishing()) {
         return;
      }

      setDefaultCalendar(baseCalendar);
      setCalendar2(baseCalendar);
      preferences.setDefaultCalendarId(baseCalendar.getId());
      refreshUi();

      if (pendingFragmentClass != null) {
         logger.info("Retaining pending intent.");

         createAndShowFragment(pendingFragmentClass, pendingFragmentArgs, pendingRequestCode, pendingAddToBackStack, false);
         clearPendingFragment();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      AndroidCalendar calendar = null;

      try {
         if (data != null) {
            if (data.hasExtra("baseCalendar")) {
               final AndroidCalendar extra = (AndroidCalendar) data.getSerializableExtra("baseCalendar");
               setCalendar2(extra);
               calendar = extra;
            }

            if (data.hasExtra("topCalendar")) {
               setDefaultCalendar((AndroidCalendar) data.getSerializableExtra("topCalendar"));
            }
         }

         if (requestCode == 400) {
            if (resultCode == RESULT_OK) {
               if (calendar != null) {
                  preferences.setDefaultCalendarId(calendar.getId());
               }

               if (pendingFragmentClass != null) {
                  logger.info("Retaining pending intent.");

                  createAndShowFragment(pendingFragmentClass, pendingFragmentArgs, pendingRequestCode, pendingAddToBackStack, false);
               }
            }

            clearPendingFragment();

            if (data != null && data.getBooleanExtra("resultFromFragment", false)) {
               getCalendarFragment().onActivityResult(requestCode, resultCode, data);
            }
         } else {
            if (data != null && data.getBooleanExtra("resultFromFragment", false)) {
               getCalendarFragment().onActivityResult(requestCode, resultCode, data);
            } else {
               super.onActivityResult(requestCode, resultCode, data);
            }
         }

         getCalendarFragment().refresh();
      } catch (Exception e) {
         logger.error("Activity result retrieval failed…", e);
         DialogFactory.showExceptionDialog(this, e);
      }
   }

   /**
    * With entries on the stack, the fragment's navigateBack(true) handles going back instead of a
    * direct pop; only at the root does the default close the activity.
    */
   @Override
   public void onBackPressed() {
      if (drawerLayout.isDrawerOpen(8388611)) {
         drawerLayout.closeDrawer(8388611);
      } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
         BaseCalendarFragment cf = getCalendarFragment();

         if (cf != null) {
            cf.navigateBack(true);
         }
      } else {
         super.onBackPressed();
      }
   }

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      getSupportFragmentManager().addOnBackStackChangedListener(this);
      preferences = PreferencesGen.getInstance(this);
      setAnimateTransitions(preferences.isAnimateFragmentTransitions());
   }

   @Override
   protected void onDestroy() {
      getSupportFragmentManager().removeOnBackStackChangedListener(this);
      super.onDestroy();
   }

   @Override
   protected void onPause() {
      getLifecycleManager().removeListener(this);
      super.onPause();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      final int storedMenuId = savedInstanceState.getInt("storedMenuId");

      if (storedMenuId == 0) {
         return;
      }

      MenuItem menuItem = navigationView.getMenu().findItem(storedMenuId);

      if (menuItem != null) {
         menuItem.setChecked(true);
      } else if (storedMenuId == menuButton.getId()) {
         setMenuButtonSelected(true);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      refreshUi();
      getLifecycleManager().addListener(this);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("storedMenuId", getCheckedMenuId());
   }

   @Override
   public void onCalendarsLoaded(List calendars) {
      BaseCalendarFragment cf = getCalendarFragment();

      if (cf == null) {
         return;
      }

      if (calendars != null && !calendars.isEmpty()) {
         final AndroidCalendar selTopCal = cf.getTopCalendar();
         final AndroidCalendar selBaseCal = cf.getBaseCalendar();
         final boolean topAsBase = selTopCal == selBaseCal;

         if (selTopCal != null) {
            AndroidCalendar newTop = CalendarTools.findCalendarInList(selTopCal.getId(), calendars);

            if (newTop != null) {
               cf.setTopCalendar(newTop);
            }
         }

         if (selBaseCal != null) {
            if (topAsBase) {
               cf.setBaseCalendar(cf.getTopCalendar());
            } else {
               AndroidCalendar newBase = CalendarTools.findCalendarInList(selBaseCal.getId(), calendars);

               if (newBase != null) {
                  cf.setBaseCalendar(newBase);
               }
            }
         }

         return;
      }

      cf.onNoCalendars();
   }

   @Override
   public void onCalendarChooserCanceled() {
      clearPendingFragment();
   }

   @Override
   public void setContentView(int layoutResID) {
      super.setContentView(layoutResID);

      setContentView();
   }

   private void setContentView() {
      // The toggle's own navigation listener is captured right after creation, so
      // updateDrawerIndicator can restore it at the root.
      drawerLayout = (DrawerLayout) findViewById(ViewIds.drawerLayout);
      drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, getToolbar(), ResourceIds.drawerOpen, ResourceIds.drawerClose);
      navigationClickListener = drawerToggle.getToolbarNavigationClickListener();

      drawerLayout.addDrawerListener(drawerToggle);
      drawerToggle.syncState();

      menuButton = (ImageView) findViewById(ViewIds.settingsButton);
      menuButton.setOnClickListener(viewClickListener);

      findViewById(ViewIds.overflowButton).setOnClickListener(viewClickListener);
      findViewById(ViewIds.supportButton).setOnClickListener(viewClickListener);

      navigationView = (NavigationView) findViewById(ViewIds.navigationView);
      navigationView.setNavigationItemSelectedListener(this);

      navigationView.getHeaderView(0).getBackground().setColorFilter(androidx.core.content.ContextCompat.getColor(this, DimenIds.headerBackground), PorterDuff.Mode.SRC_IN);
      // Tapping the header closes the drawer and shows the dashboard as the root fragment through
      // the delayed path.
      navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            getDrawerLayout(MainActivity.this).closeDrawer(8388611);
            startFragmentDelayed(DashboardFragment.class, new Bundle(), 0, false);
         }
      });

      // The CalDav entry is shown only on API levels above ICE_CREAM_SANDWICH.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         navigationView.getMenu().findItem(ViewIds.menuCalDav).setVisible(true);
      } else {
         navigationView.getMenu().findItem(ViewIds.menuCalDav).setVisible(false);
      }

      // Turns off the view's own state saving; the checked item is restored from "storedMenuId" in
      // onRestoreInstanceState.
      navigationView.setSaveEnabled(false);

      // When the fragment manager already holds a calendar fragment, for example after recreation,
      // no second dashboard is added.
      if (getCalendarFragment() == null) {
         logger.info("Adding fragment…");

         final Fragment fragment = new DashboardFragment();
         showFragment(fragment, false, false);
      } else {
         logger.info("Fragment already there…");
      }
   }

   /**
    * Sets both the fragment fade animations and the static flag used by all CalendarView
    * instances.
    */
   public void setAnimateTransitions(boolean setAnim) {
      this.animateTransitions = setAnim;
      CalendarView.animateVisibility = setAnim;
   }

   /**
    * Gives the anonymous header listener access to the private drawer field.
    */
   static DrawerLayout getDrawerLayout(MainActivity mainActivity) {
      return mainActivity.drawerLayout;
   }

   /**
    * The activity's content root, for snackbars.
    */
   public View getContentView() {
      return findViewById(android.R.id.content);
   }

   /**
    * Leaves the screen as the back key does. Dialogs call it with a null view.
    */
   public View.OnClickListener getBackListener() {
      return backListener;
   }

   /**
    * Returns the same listener as getBackListener, so cancel and back act alike.
    */
   public View.OnClickListener getCancelListener() {
      return backListener;
   }

   /**
    * Ends a one-click import once its result is acknowledged: the activity closes, as when the
    * import fragment returns request 123 to StartActivity.
    */
   public void continueAction() {
      finish();
   }

   /**
    * Resets all four pending fields, making pendingFragmentClass null.
    */
   private void clearPendingFragment() {
      setPendingFragment(null, null, 0, false);
   }

   /**
    * Never clears the back stack, and the chooser check in startFragmentOrChooser still applies.
    */
   public void startFragmentNow(final Class clazz, final Bundle args, final int requestCode, final boolean backStack) {
      startFragmentOrChooser(clazz, args, requestCode, backStack, false);
   }

   /**
    * new Handler() binds to the calling thread's looper, so it must be called on a looper thread
    * such as the UI thread. Two calls for one class within a second are cut to one by
    * showFragment's debounce.
    */
   public void startFragmentDelayed(final Class clazz, final Bundle args, final int requestCode, final boolean backStack) {
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            startFragmentNow(clazz, args, requestCode, backStack);
         }
      }, 250);
   }
}

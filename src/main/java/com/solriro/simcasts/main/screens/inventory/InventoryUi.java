/*
 * Builds and drives the inventory screen's views: the navigation drawer and toolbar, the year,
 * make and model filter spinners, the car list, the wait dialog and a set of modal dialogs. User
 * input (clicks, spinner picks, list touches) is handed to the logic link, and the logic pushes
 * results back through the UiLink methods, above all updateViewFor. setLogicLink and then
 * setInitialState must run before any other call, since nearly every method uses the logic link or
 * the views that setInitialState looks up. Filter indices live in the logic's FiltersState, which
 * this class reads, edits and writes back.
 */
package com.solriro.simcasts.main.screens.inventory;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.entities.FiltersState;
import com.solriro.simcasts.entities.SessionData;
import com.solriro.simcasts.main.screens.inventory.for_ui.InventoryRVAdapter;
import com.solriro.simcasts.main.screens.inventory.for_ui.RVOnItemTouchListener;
import com.solriro.simcasts.main.screens.inventory.for_ui.UrgentCarsRVAdapter;
import com.solriro.simcasts.utils.U;

import java.util.List;

/**
 * Listens to its own views and dialog buttons, so every click and spinner pick ends up in onClick
 * or onItemSelected and is told apart by view id.
 */
class InventoryUi implements InventoryHub.UiLink, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String CN = "InventoryUi";
    /**
     * Built once in the constructor and kept for the whole screen; the same adapter is attached to
     * the list in setInitialState and refilled on every update.
     */
    @NonNull final private InventoryRVAdapter inventoryRVAdapter;
    @NonNull final private View rootView;
    @NonNull final private Context rootContext;
    /**
     * Set only through setLogicLink; any callback that reaches this field before that call throws
     * a NullPointerException.
     */
    @NonNull private InventoryHub.LogicLink logicLink;

    /**
     * Holds the most recent modal dialog; a new one is created per request and the previous one is
     * dismissed first, so at most one is showing.
     */
    private Dialog dialog;

    private Spinner sYear, sMake, sModel;
    private TextView tvTitle;

    private ProgressDialog pdWait;
    /**
     * Length of the last filtered array, used to build the title text.
     */
    private int howManyFound;
    /**
     * Starts true so that setBusy(false) can close the wait dialog before any batch has been
     * reported.
     */
    private boolean isBatchingFinished = true;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Reads the user's domain from the private login preferences, under the key "current user
     * domain", and hands it to the list adapter; when the key is absent the default is an empty
     * string.
     */
    InventoryUi(@NonNull View rootView) {
        this.rootView = rootView;
        rootContext = rootView.getContext();
        inventoryRVAdapter = new InventoryRVAdapter(rootContext);
        SharedPreferences prefs = rootContext.getSharedPreferences("com.solriro.simcasts.PREFERENCES.LOGIN", Context.MODE_PRIVATE);
        inventoryRVAdapter.setDomain(prefs.getString("current user domain", ""));
    }

    @Override
    public void onClick(View v) {
        // tvGoToSite has no break, so after the site is launched control falls into the
        // dismissDialog case.
        switch (v.getId()) {
            case R.id.tvGoToSite:
                U.launchMainSite(rootContext);
            case R.id.tvCancel:
            case R.id.tvOk:
                dismissDialog();
                break;
            case R.id.tvYesExit:
                logicLink.onExitConfirmed();
                break;
            case R.id.tvYesLogOut:
                logicLink.onLogOutConfirmed();
                break;
            case R.id.tvChangeUser:
                logicLink.onChangeUserClick();
                break;
            // The wipe request goes to the logic first and the dialog is closed afterwards; exit
            // and log-out leave closing to the logic.
            case R.id.tvYesWipeDatabase:
                logicLink.wipeDatabase(true);
                dismissDialog();
                break;
            case R.id.bEmulateIncomingPush:
                dismissDialog();
                logicLink.askToStartCheckingApi();
                break;
            case R.id.bRefresh:
                logicLink.onRefreshButtonClick();
                break;
            case R.id.tvResetAllFilters:
                logicLink.onResetAllFiltersClick();
                break;
        }
    }

    /**
     * Spinner.setSelection calls back into this method, so each case first compares the position
     * with the stored index and returns when they match. Example: a new year sets make and model
     * to 0 and selects 0 on both spinners; their callbacks then find position 0 equal to the
     * stored 0 and return, so filtering runs once.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        FiltersState filtersState = logicLink.getFiltersState();
        switch (parent.getId()) {
            case R.id.sYear:
                // A changed year makes the lower filters meaningless, so make and model fall back
                // to index 0.
                if (filtersState.getYearIndex() == position) return;
                filtersState.setYearIndex(position);
                filtersState.setMakeIndex(0);
                filtersState.setModelIndex(0);
                sMake.setSelection(filtersState.getMakeIndex());
                sModel.setSelection(filtersState.getModelIndex());
                break;
            case R.id.sMake:
                if (filtersState.getMakeIndex() == position) return;
                // Year is read from the spinner rather than trusted from the state so the saved
                // state matches what is on screen.
                filtersState.setYearIndex(sYear.getSelectedItemPosition());
                filtersState.setMakeIndex(position);
                filtersState.setModelIndex(0);
                sModel.setSelection(filtersState.getModelIndex());
                break;
            case R.id.sModel:
                if (filtersState.getModelIndex() == position) return;
                filtersState.setYearIndex(sYear.getSelectedItemPosition());
                filtersState.setMakeIndex(sMake.getSelectedItemPosition());
                filtersState.setModelIndex(position);
                break;
        }
        // The edited state is written back before filtering so selectWithCurrentFilters sees the
        // new indices.
        logicLink.setFiltersState(filtersState);
        logicLink.selectWithCurrentFilters();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onPostCreate() {
        // The toggle is created in setInitialState; when the layout has no drawer, syncing and
        // config changes are skipped.
        if (drawerLayout != null)
            actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (drawerLayout != null)
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void updateSessionData(@NonNull SessionData sessionData) {
        String oldString = inventoryRVAdapter.getPriceFormat();
        String newString = sessionData.getPriceFormat();
        if (oldString == null || !oldString.equals(newString)) {
            if (newString != null) {
                inventoryRVAdapter.setPriceFormat(newString);
                inventoryRVAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setLogicLink(@NonNull InventoryLogic inventoryLogic) {
        this.logicLink = inventoryLogic;
    }

    @Override
    public void resetAllFilters() {
        sYear.setSelection(0, true);
        sMake.setSelection(0, true);
        sModel.setSelection(0, true);
    }

    @Override
    public void updateSelectedVehicleId(int vehicleId) {
        inventoryRVAdapter.setSelectedVehicleId(vehicleId);
        inventoryRVAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateCarDataItem(@NonNull CarData carData) {
        inventoryRVAdapter.updateCarDataItem(carData);
        int position = inventoryRVAdapter.getPositionByVehicleId(carData.getVehicleId());
        inventoryRVAdapter.notifyItemChanged(position);
    }

    @NonNull
    @Override
    public Parcelable[] getCarDataArray() {
        return inventoryRVAdapter.getCarDataArray();
    }

    @Override
    public void informUser(int stringId, int duration) {
        U.showSnackbar(rootView, rootContext.getString(stringId), duration);
    }

    @Override
    public boolean shouldShowDialogForAction(int actionId) {
        dismissDialog();
        dialog = new Dialog(rootContext, R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(true);
        // Stay null for layouts with fewer buttons, and the null checks below skip wiring them.
        TextView tv1 = null, tv2 = null;
        switch (actionId) {

            case R.id.actionSignOut:
                dialog.setContentView(R.layout.dialog_for_signing_out);
                tv1 = dialog.findViewById(R.id.tvCancel);
                tv2 = dialog.findViewById(R.id.tvYesLogOut);
                break;

            case R.id.actionExit:
                dialog.setContentView(R.layout.dialog_for_exit);
                tv1 = dialog.findViewById(R.id.tvCancel);
                tv2 = dialog.findViewById(R.id.tvYesExit);
                break;

            // Only tvGoToSite is wired here; in onClick it launches the site and then, through the
            // fall-through, closes the dialog.
            case R.id.actionAbout:
                dialog.setContentView(R.layout.dialog_for_about);
                String buildVersionText = rootContext.getString(R.string.appVersionStartingLetter) + "2.0.1.0";
                TextView textView = dialog.findViewById(R.id.tvBuildVersion);
                textView.setText(buildVersionText);
                tv1 = dialog.findViewById(R.id.tvGoToSite);
                break;

            case R.id.actionShowDebugOptions:
                dialog.setContentView(R.layout.dialog_for_debug_options);
                String buildVersionTextDebug = rootContext.getString(R.string.appVersionStartingLetter) + "2.0.1.0";
                ((TextView)dialog.findViewById(R.id.tvBuildVersionDebug)).setText(buildVersionTextDebug);
                tv1 = dialog.findViewById(R.id.tvCancel);
                tv2 = dialog.findViewById(R.id.tvYesWipeDatabase);
                // Wired on its own because tv1 and tv2 are already taken; its click closes the
                // dialog and then asks the logic to start checking the API.
                Button bEmulateIncomingPush = dialog.findViewById(R.id.bEmulateIncomingPush);
                bEmulateIncomingPush.setOnClickListener(this);
                ((TextView)dialog.findViewById(R.id.tvDeviceInfo)).setText(U.getDeviceName());
                break;

            case R.id.actionUserInfo:
                dialog.setContentView(R.layout.dialog_for_user_info);
                tv1 = dialog.findViewById(R.id.tvOk);
                tv2 = dialog.findViewById(R.id.tvChangeUser);
                TextView tvDomain = dialog.findViewById(R.id.tvDomain);
                TextView tvLogin = dialog.findViewById(R.id.tvLogin);
                // Session data may be null, and then the domain and login views keep whatever text
                // the layout gives them.
                SessionData sessionData = logicLink.getSessionData();
                if (sessionData != null) {
                    tvDomain.setText(sessionData.getDomain());
                    tvLogin.setText(sessionData.getLogin());
                }
                break;
        }
        if (tv1 != null) tv1.setOnClickListener(this);
        if (tv2 != null) tv2.setOnClickListener(this);

        dialog.show();
        return true;
    }

    @Override
    public void showDialogForUrgentCars(@NonNull String dialogTitle, @NonNull List<CarData> applicableData) {
        dismissDialog();
        dialog = new Dialog(rootContext, R.style.WideDialogTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_for_notification);

        TextView tvDialogTitle = dialog.findViewById(R.id.tvListDialogTitle);
        tvDialogTitle.setText(dialogTitle);
        RecyclerView recyclerView = dialog.findViewById(R.id.rvUrgentCars);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootContext, RecyclerView.VERTICAL, false));
        // The list is copied into an array for the adapter, so later changes to the list are not
        // shown in the dialog.
        recyclerView.setAdapter(new UrgentCarsRVAdapter(rootContext, applicableData.toArray(new CarData[applicableData.size()])));
        TextView buttonOk = dialog.findViewById(R.id.tvOk);
        buttonOk.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void setBusy(boolean isBusy) {
        if (isBusy && pdWait != null && !pdWait.isShowing() && rootView.isShown()) {
            pdWait.show();
            tvTitle.setText(rootContext.getString(R.string.buildingList));
        } else if (!isBusy) {
            if (((Activity)rootContext).isFinishing() || pdWait == null || !pdWait.isShowing()) return;
            if (isBatchingFinished) {
                try {
                    pdWait.dismiss();
                } catch (IllegalArgumentException ee) {
                } finally {
                    // Runs even when dismiss throws, so the title always goes back to the found
                    // count.
                    tvTitle.setText(getStringForTvTitle());
                }
            }
        }
    }

    @Override
    public void setInitialState(boolean doKeepDrawerClosed) {
        // The wait dialog exists only from here on; until then setBusy's null checks make it do
        // nothing.
        pdWait = new ProgressDialog(rootContext);
        pdWait.setMessage(rootContext.getString(R.string.waitingPopupForInventory));
        pdWait.setIndeterminate(true);
        drawerLayout = rootView.findViewById(R.id.drawerLayout);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((InventoryActivity)rootContext).setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(rootContext, R.drawable.ic_more_menu));
        // The toggle swaps the navigation icon: a search icon when the drawer closes and a left
        // arrow when it opens.
        actionBarDrawerToggle = new ActionBarDrawerToggle((InventoryActivity) rootContext,
                drawerLayout, toolbar, R.string.drawerOpened, R.string.drawerClosed) {
            @Override
            public void onDrawerClosed(View drawerView) {
                toolbar.setNavigationIcon(R.drawable.ic_search);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
            }
        };
        // The drawer may be absent from the layout; then the toggle is built but never registered
        // and the drawer is not opened.
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            if (!doKeepDrawerClosed)
                drawerLayout.openDrawer(GravityCompat.START);
        }
        tvTitle = rootView.findViewById(R.id.tvTitle);
        sYear = rootView.findViewById(R.id.sYear);
        sMake = rootView.findViewById(R.id.sMake);
        sModel = rootView.findViewById(R.id.sModel);
        sYear.setOnItemSelectedListener(this);
        sMake.setOnItemSelectedListener(this);
        sModel.setOnItemSelectedListener(this);

        // Set up the RV of the inventory list
        RecyclerView rvInventory = rootView.findViewById(R.id.rvInventory);
        Configuration config = rootContext.getResources().getConfiguration();
        // Portrait gets one column; any other orientation gets a two-column grid. The choice is
        // made once, at setup.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rvInventory.setLayoutManager(new LinearLayoutManager(rootContext, RecyclerView.VERTICAL, false));
        } else {
            rvInventory.setLayoutManager(new GridLayoutManager(rootContext, 2, RecyclerView.VERTICAL, false));
        }
        rvInventory.setHasFixedSize(true);
        rvInventory.setAdapter(inventoryRVAdapter);
        // A touched row is passed to the logic only when both network checks pass; otherwise the
        // user gets the fastInetOff message with Toast.LENGTH_LONG as the duration.
        rvInventory.addOnItemTouchListener(new RVOnItemTouchListener(rootContext) {
            @Override
            public void onListItemTouch(int itemPosition) {
                boolean isEnabled = U.isInetEnabled(rootContext);
                boolean isFast = U.isInetFast(rootContext);
                if (isEnabled && isFast) {
                    logicLink.handleRVItemSelection(itemPosition);
                } else {
                    informUser(R.string.fastInetOff, Toast.LENGTH_LONG);
                }
            }
        });

        TextView tvResetAllFilters = rootView.findViewById(R.id.tvResetAllFilters);
        tvResetAllFilters.setOnClickListener(this);
        ImageView bRefresh = rootView.findViewById(R.id.bRefresh);
        bRefresh.setOnClickListener(this);
    }

    @Override
    public void updateViewFor(@NonNull CarData[] filteredData) {
        updateViewFor(filteredData, isBatchingFinished);
    }

    @Override
    public void updateViewFor(@NonNull CarData[] filteredData,
                              boolean isBatchingFinished) {
        this.isBatchingFinished = isBatchingFinished;
        howManyFound = filteredData.length;
        tvTitle.setText(getStringForTvTitle());

        inventoryRVAdapter.setNewData(filteredData);
        // New data can shift rows, so the selected id is reapplied from the logic before the
        // redraw.
        inventoryRVAdapter.setSelectedVehicleId(logicLink.getSelectedVehicleId());
        inventoryRVAdapter.notifyDataSetChanged();

        // Rebuilding the adapters and restoring the stored indices fires onItemSelected, but the
        // equal-index checks return at once, so this does not trigger filtering again.
        updateYearSpinner();
        updateMakeSpinner();
        updateModelSpinner();

        // Do not allow navigating to any Model, if (All) Makes are selected
        sModel.setEnabled(!logicLink.getFiltersState().getSelectedMake().equals("All"));

        setBusy(false);
    }

    @NonNull
    private String getStringForTvTitle() {
        return String.valueOf(howManyFound) + " " + rootContext.getString(R.string.found);
    }

    /**
     * Each spinner helper rebuilds its adapter from the current names, with separate layouts for
     * the closed view and the drop-down, and then restores the stored index.
     */
    private void updateYearSpinner() {
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(rootContext, R.layout.spinner_front_view,
                logicLink.getFiltersState().getAvailableYearNames());
        yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        sYear.setAdapter(yearAdapter);
        sYear.setSelection(logicLink.getFiltersState().getYearIndex());
    }

    private void updateMakeSpinner() {
        ArrayAdapter<String> makeAdapter = new ArrayAdapter<>(rootContext, R.layout.spinner_front_view,
                logicLink.getFiltersState().getAvailableMakeNames());
        makeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        sMake.setAdapter(makeAdapter);
        sMake.setSelection(logicLink.getFiltersState().getMakeIndex());
    }

    private void updateModelSpinner() {
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(rootContext, R.layout.spinner_front_view,
                logicLink.getFiltersState().getAvailableModelNames());
        modelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        sModel.setAdapter(modelAdapter);
        sModel.setSelection(logicLink.getFiltersState().getModelIndex());
    }

}

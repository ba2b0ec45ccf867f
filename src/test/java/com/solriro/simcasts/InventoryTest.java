/*
 * Checks how the inventory screen loads, lists, refreshes and filters cars against a test server
 * whose calls are recorded by name. At sign-in one tag read is followed by batch reads of at most
 * 100 ids. The list is sorted by auction finish time, and each row shows a status icon and prices
 * in the server's format. Refresh asks only for changed or unkept cars, and offline it keeps what
 * is stored. The year, make and model spinners filter the list. A recreated screen keeps its state
 * without calling the server again, while a recreation after the user has left reloads.
 */
package com.solriro.simcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.entities.CarData;
import com.solriro.simcasts.main.screens.inventory.InventoryActivity;
import com.solriro.simcasts.main.service.MainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theCarsAreFetchedInBatchesOf100AndListedByFinishTimeWithPricesAndStatus() throws Exception {
        // Resets the test server so the counts below start from a known catalogue.
        Steps.admin("reset");
        // Sets the server's price format so the row labels can be checked for the euro sign.
        Steps.admin("set?field=price_format&value=%25%20%E2%82%AC"); // "% €"
        InventoryActivity inventory = Steps.signedInAsIs(host);

        // One tag read at sign-in decides which cars to fetch.
        assertEquals(1, Steps.calls("readetag").size());
        List<JSONObject> batchReads = Steps.calls("readbatch");
        assertEquals(2, batchReads.size());
        Set<Integer> asked = new TreeSet<>(Steps.ids(batchReads.get(0)));
        asked.addAll(Steps.ids(batchReads.get(1)));
        // The sizes are compared as sets, so the order of the two batches does not matter: 125 ids
        // split into 100 and 25.
        assertEquals(Set.of(100, 25), Set.of(Steps.ids(batchReads.get(0)).size(), Steps.ids(batchReads.get(1)).size()));
        assertEquals(125, asked.size());

        CarData[] listed = Steps.listed(inventory);
        Set<Integer> listedIds = new TreeSet<>();
        for (int i = 0; i < listed.length; i++) {
            listedIds.add(listed[i].getVehicleId());
            // Finish times never decrease down the list; equal times are allowed.
            if (i > 0) assertTrue(listed[i - 1].getAuctionFinishTime() <= listed[i].getAuctionFinishTime());
        }
        // Exactly the cars the server marks as listed appear, with none of the others.
        assertEquals(Steps.ids(Steps.cars(true)), listedIds);

        RecyclerView rows = inventory.findViewById(R.id.rvInventory);
        int firstWaiting = 0;
        while (listed[firstWaiting].getAuctionStatus() != 2) firstWaiting++;
        // Copied into a variable that is never reassigned so the lambda below can capture it.
        int waiting = firstWaiting;
        rows.scrollToPosition(waiting);
        // A row has a view holder only once the RecyclerView has laid it out, so the test waits
        // after scrolling.
        host.runUntil(5000, () -> rows.findViewHolderForAdapterPosition(waiting) != null);
        assertStatusIcon(rows, waiting, R.drawable.ic_i_amber);
        rows.scrollToPosition(0);
        host.runUntil(5000, () -> rows.findViewHolderForAdapterPosition(0) != null);
        // The first row, the one whose auction ends earliest, has status 1, which shows the green
        // icon.
        assertEquals(1, listed[0].getAuctionStatus());
        assertStatusIcon(rows, 0, R.drawable.ic_i_green);
        String row = Host.texts(rows.findViewHolderForAdapterPosition(0).itemView);
        // The row's labels carry the currency from the server's price format.
        assertTrue(row, row.contains("Reserve (€):") && row.contains("Bid (€):"));
    }

    private static void assertStatusIcon(RecyclerView rows, int position, int drawable) {
        ImageView icon = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivAuctionStatus);
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshFetchesOnlyChangedCarsOnlineAndShowsTheStoredOnesOffline() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        // Changes one car's bid and moves another to status 4, so the next refresh has something
        // to fetch.
        Steps.admin("set?vehicle=1004&field=current_bid&value=15999");
        Steps.admin("set?vehicle=1005&field=auction_status&value=4");
        inventory.findViewById(R.id.bRefresh).performClick();
        Steps.inventory(host, 114);
        List<JSONObject> batchReads = Steps.calls("readbatch");
        // Reads 1 and 2 came from sign-in, so the refresh made exactly one batch read.
        assertEquals(3, batchReads.size());
        // the changed car and those the store does not keep (1005 now among them)
        Set<Integer> expected = Steps.ids(Steps.cars(false));
        expected.add(1004);
        assertEquals(expected, Steps.ids(batchReads.get(2)));
        // The stored car now holds the bid set on the server.
        assertEquals(15999, Steps.car(host, 1004).getCurrentBid());

        // With no network the refresh cannot reach the server.
        Steps.network(host, null);
        inventory.findViewById(R.id.bRefresh).performClick();
        host.runUntil(5000, () -> host.screen().contains("Internet connection is off"));
        // Extra time lets any late work run before the list is checked, so a late change would not
        // be missed.
        host.runFor(1000);
        assertEquals("114 found", Steps.text(inventory, R.id.tvTitle));
        assertEquals(114, Steps.listed(inventory).length);
        // The offline refresh made no tag read: the count rose only with the online one.
        assertEquals(2, Steps.calls("readetag").size());
    }

    @Test
    public void yearMakeAndModelFilterTheListModelOnlyAfterAMakeAndResetShowsAll() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        Spinner year = inventory.findViewById(R.id.sYear);
        Spinner make = inventory.findViewById(R.id.sMake);
        Spinner model = inventory.findViewById(R.id.sModel);
        // Model stays disabled until a make is chosen.
        assertFalse(model.isEnabled());

        select(host, make, "Ford");
        assertShown(inventory, "make", "Ford");
        assertTrue(model.isEnabled());
        // The expected model list has each Ford model once, sorted, with "All" first.
        List<String> fordModels = new ArrayList<>(new TreeSet<>(values("model", "make", "Ford")));
        fordModels.add(0, "All");
        assertEquals(fordModels, items(model));

        select(host, model, "Escape");
        assertShown(inventory, "model", "Escape");
        // Filtering by model keeps the make filter in force.
        for (CarData car : Steps.listed(inventory)) assertEquals("Ford", car.getMake());

        select(host, year, "2021");
        assertShown(inventory, "year", "2021");
        // Choosing a year resets the make to "All" and disables the model spinner again.
        assertEquals("All", make.getSelectedItem());
        assertFalse(model.isEnabled());

        inventory.findViewById(R.id.tvResetAllFilters).performClick();
        // Reset brings back all 115 cars.
        Steps.inventory(host, 115);
        assertEquals("All", year.getSelectedItem());
        // Reset reloads too: the tags are read again, once.
        host.runUntil(15000, () -> Steps.calls("readetag").size() >= 2);
        // The short wait after the second tag read checks that no third one follows.
        host.runFor(500);
        assertEquals(2, Steps.calls("readetag").size());
    }

    /** Picks a value as the user does and waits for the list to change. */
    private static void select(Host host, Spinner spinner, String value) {
        // Records the title first; if a choice did not change the title, the wait below would run
        // out.
        String before = Steps.text(host.top(), R.id.tvTitle);
        // Selects by the adapter's position of the string, so a value missing from the spinner
        // gives position -1.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(value));
        host.runUntil(5000, () -> !Steps.text(host.top(), R.id.tvTitle).equals(before));
        assertEquals(value, spinner.getSelectedItem());
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add((String) spinner.getAdapter().getItem(i));
        return items;
    }

    /** The values of a field of the server's listed cars, of those whose other field has the given value. */
    private static List<String> values(String field, String whereField, String whereValue) throws Exception {
        List<String> values = new ArrayList<>();
        for (JSONObject car : Steps.cars(true)) {
            if (car.getString(whereField).equals(whereValue)) values.add(car.getString(field));
        }
        return values;
    }

    /** The list holds exactly the server's listed cars with this value. */
    private static void assertShown(InventoryActivity inventory, String field, String value) throws Exception {
        CarData[] listed = Steps.listed(inventory);
        // Compares the count with the server's cars for this value, then checks that every row
        // matches it.
        assertEquals(values(field, field, value).size(), listed.length);
        assertEquals(listed.length + " found", Steps.text(inventory, R.id.tvTitle));
        for (CarData car : listed) {
            // Picks the CarData getter by field name; any name other than year or make is read as
            // the model.
            String shown = field.equals("year") ? String.valueOf(car.getYear()) : field.equals("make") ? car.getMake() : car.getModel();
            assertEquals(value, shown);
        }
    }

    @Test
    public void aRecreatedScreenKeepsTheListAndFiltersWithoutReloading() throws Exception {
        InventoryActivity inventory = Steps.signedIn(host);
        select(host, inventory.findViewById(R.id.sMake), "Jeep");
        String title = Steps.text(inventory, R.id.tvTitle);
        // A recreation keeps the list and filter, so the title is checked without waiting for a
        // reload.
        InventoryActivity again = (InventoryActivity) host.recreate();
        host.runFor(2000);
        assertEquals(title, Steps.text(again, R.id.tvTitle));
        assertEquals("Jeep", ((Spinner) again.findViewById(R.id.sMake)).getSelectedItem());
        assertShown(again, "make", "Jeep");
        // Each car's link is built from the signed-in domain and its vehicle id.
        for (CarData car : Steps.listed(again)) assertEquals("https://www." + Steps.DOMAIN + "/vehicle/" + car.getVehicleId(), car.getVehicleUrl());
        // Still one tag read and one params call, so recreating made no server calls.
        assertEquals(1, Steps.calls("readetag").size());
        assertEquals(1, Steps.calls("getparams").size());
        assertTrue(host.services.containsKey(MainService.class));
    }

    @Test
    public void leavingTheScreenTellsTheServerAndALaterRecreationReloads() throws Exception {
        Steps.signedIn(host);
        // Calls userLeaving() on the top activity as if the user had left the app.
        host.stack.get(host.stack.size() - 1).userLeaving();
        // After leaving, the subscription value becomes "1".
        assertEquals("1", Steps.subscription(host));
        host.recreate();
        // Waits for both counts to reach two, a full reload of tags and params.
        host.runUntil(15000, () -> Steps.calls("readetag").size() == 2 && Steps.calls("getparams").size() == 2);
        Steps.inventory(host, 115);
    }
}

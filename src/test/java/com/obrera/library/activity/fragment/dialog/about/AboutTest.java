/*
 * Checks the About dialog opened from the main menu, against a ServerStandIn whose state lives in
 * a per-test temporary folder. setUp starts the server with an empty state and then the main
 * activity. tearDown stops the server and releases any dialog. Each test reaches a page through
 * openAboutOnTab and works on that page's views. It then reads the server's state back from the
 * same folder to see what was sent.
 */
package com.obrera.library.activity.fragment.dialog.about;

import static com.obrera.library.activity.fragment.dialog.DialogHost.idle;
import static com.obrera.library.activity.fragment.dialog.DialogHost.waitForDialog;
import static com.obrera.library.activity.fragment.dialog.DialogHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obrera.library.R;
import com.obrera.library.activity.AppHost;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.DialogHost;
import com.obrera.library.activity.fragment.dialog.message.Message;
import com.obrera.server.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * About, opened from the main menu: its support form sends to the server, its orders tab lists
 * the orders on this device.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * A fresh folder is made for each test, so feedback written in one test cannot appear in the
     * server state read by another.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ServerStandIn server;
    private Main main;

    @Before
    public void setUp() throws Exception {
        // The empty JSON object is the starting state with no feedback key, so a refused request
        // is proven by that key still being absent.
        server = DialogHost.startServer(folder.getRoot(), new JSONObject());
        main = DialogHost.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Releases any dialog still held, so one left open by a failed assertion does not carry
        // into the next test.
        DialogHost.releaseDialog();
    }

    /**
     * Opens About by clicking the menu entry with its visible text, then jumps the pager to the
     * given page with no smooth scroll. The short idle lets the page settle before callers search
     * it. The tests use page 1 for the support form and page 2 for the orders list.
     */
    private ViewPager openAboutOnTab(int tab) {
        DialogHost.clickText(main.findViewById(R.id.menu_container), main.getString(R.string.about));
        final About about = waitForDialog(main, About.class);
        final ViewPager pager = about.getView().findViewById(R.id.pager);
        pager.setCurrentItem(tab, false);
        idle(100);
        return pager;
    }

    /**
     * A request without a message is not sent; with topic, email and message it reaches the
     * server's feedback with the installation's details, and the user is told.
     */
    @Test
    public void supportRequestIsSentAndOneWithoutMessageRefused() throws Exception {
        // find gathers every SupportView under the pager; the test works on the first one found.
        final SupportView support = AppHost.find(openAboutOnTab(1), SupportView.class).get(0);
        final Button send = support.findViewById(R.id.button_send);
        ((Spinner) support.findViewById(R.id.dropdown)).setSelection(2);
        ((EditText) support.findViewById(R.id.email)).setText("ann@example.com");

        // Topic and email alone leave Send disabled, and the click that follows must not reach the
        // server, as the check after half a second shows.
        assertFalse(send.isEnabled());
        send.performClick();
        idle(500);
        assertFalse(DialogHost.serverState(folder.getRoot()).has("feedback"));

        ((EditText) support.findViewById(R.id.description)).setText("The door does not open");
        // Entering the description is what enables Send.
        assertTrue(send.isEnabled());
        send.performClick();

        // The confirmation is awaited before the server state is read, so the request has had time
        // to arrive.
        final Message message = waitForDialog(main, Message.class);
        assertEquals(main.getString(R.string.support_request_sent, "https://obrera.com/forum/faq"), DialogHost.messageText(message));
        final JSONObject feedback = DialogHost.serverState(folder.getRoot()).getJSONArray("feedback").getJSONObject(0);
        assertEquals("The door does not open", feedback.getString("message"));
        // Dropdown position 2, chosen above, is sent as the tag problem.
        assertEquals("problem", feedback.getString("tag"));
        assertEquals("ann@example.com", feedback.getString("email"));
        assertEquals(main.getPackageName(), feedback.getString("application"));
        // The hash is only checked to be non-empty, since the test does not fix its value.
        assertFalse(feedback.getString("installation_hash").isEmpty());
    }

    /**
     * With no payment on this device the orders tab shows its summary and "no orders".
     */
    @Test
    public void ordersTabShowsNoOrders() {
        final ViewPager pager = openAboutOnTab(2);
        final OrdersView orders = AppHost.find(pager, OrdersView.class).get(0);
        final RecyclerView list = orders.findViewById(R.id.list);
        // The adapter type alone is not enough, because the check also waits for the preloader to
        // be hidden; otherwise the assertions could run on a list still loading.
        waitUntil(() -> list.getAdapter() instanceof OrdersAdapter && !orders.findViewById(R.id.preloader).isShown());
        idle(100);

        assertTrue(((OrdersAdapter) list.getAdapter()).isEmpty());
        // Though isEmpty is true, the adapter still reports two rows: the summary and the
        // no-orders row.
        assertEquals(2, list.getAdapter().getItemCount());
        boolean empty = false;
        // The no-orders text may sit in any TextView of the list, so every one is compared and the
        // results are ORed.
        for (TextView text : AppHost.find(list, TextView.class)) {
            empty |= main.getString(R.string.orders_empty).contentEquals(text.getText());
        }
        assertTrue(empty);
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}

/*
 * Checks that messages held by the server appear as UserMessage dialogs when the main activity
 * starts, one per start. The test starts a server with two messages built by message and starts
 * the activity. It reads the first dialog's text and its link button. Launching again must bring
 * up the second message, which shows that the first is not repeated.
 */
package com.obrera.library.activity.fragment.dialog.message;

import static com.obrera.library.activity.fragment.dialog.DialogHost.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.activity.Main;
import com.obrera.library.activity.fragment.dialog.DialogHost;
import com.obrera.server.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's messages to the user, shown as the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {

    /**
     * Holds the server's state for this test only.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    @After
    public void releaseDialog() throws Exception {
        DialogHost.releaseDialog();
    }

    /**
     * Builds one server message: the id is appended to the content link, request_update is the
     * string 0 rather than a number, closeable is false, and the text is under the en key.
     */
    private static JSONObject message(int id, String text) throws Exception {
        return new JSONObject().put("id", id).put("request_update", "0").put("closeable", false)
                .put("content", new JSONObject().put("uri", "https://homedesign.example/news/" + id).put("en", text));
    }

    /**
     * The first message (one that can't be closed) shows with a button to its link, and only once:
     * the next start shows the next message.
     */
    @Test
    public void serverMessageIsShownOnce() throws Exception {
        final ServerStandIn server = DialogHost.startServer(folder.getRoot(), new JSONObject().put("messages",
                new JSONArray().put(message(1, "Welcome to the new version")).put(message(2, "Plans can now be shared"))));
        // The finally block stops the server even on failure, since no @After method does so in
        // this class.
        try {
            final Main main = DialogHost.start();
            final UserMessage first = waitForDialog(main, UserMessage.class);
            assertEquals("Welcome to the new version", DialogHost.messageText(first));
            // The link is shown on the dialog's save button id, relabeled with the open-link text.
            final TextView link = first.getView().findViewById(R.id.button_save);
            assertTrue(link.isShown());
            assertEquals(main.getString(R.string.button_open_link), link.getText().toString());

            // launch starts the activity a second time within the test; getting message 2 rather
            // than message 1 is what proves message 1 was shown only once.
            final Main again = DialogHost.launch();
            assertEquals("Plans can now be shared", DialogHost.messageText(waitForDialog(again, UserMessage.class)));
        } finally {
            server.stop();
        }
    }
}

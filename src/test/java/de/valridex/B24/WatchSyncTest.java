/*
 * Tests the sync to watches. Through a Robolectric shadow, Wearable's static factories return
 * clients built here. The node client reports the ids in sConnectedNodes. The message client
 * records each send as node + path + "=" + data in sReceived, but answers with a failed task for
 * any node listed in sFailingNodes. The test stores the current user and then deletes it. After
 * each step it drains the AsyncTask serial executor, so the sends have finished before sReceived
 * is read. It sorts sReceived first, because the order of the sends does not matter to the check.
 */
package de.valridex.B24;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * J17: storing or deleting the current user sends the reader id (or "") to every connected watch.
 * The watches are played by this test: Wearable's clients answer from the lists below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatchSyncTest.ShadowWearable.class, instrumentedPackages = "com.google.android.gms.wearable.Wearable")
public class WatchSyncTest {

    /**
     * The watch ids that getConnectedNodes reports. The fields are static because the shadow's
     * static methods have no test instance to reach.
     */
    private static final List<String> sConnectedNodes = new ArrayList<>();
    /**
     * Nodes whose sends fail. Here one of the three watches is out of reach, which checks that the
     * others still get the message.
     */
    private static final List<String> sFailingNodes = new ArrayList<>();
    /**
     * Synchronized because the sends can run off the test thread while the test clears and reads
     * the list on its own thread.
     */
    private static final List<String> sReceived = Collections.synchronizedList(new ArrayList<>());

    @Implements(Wearable.class)
    public static class ShadowWearable {
        @Implementation
        protected static NodeClient getNodeClient(Context context) {
            // An anonymous NodeClient. Its only useful answer is the connected node list; the
            // other overridden queries return a failed task at once.
            return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                @Override
                public Task<Node> getLocalNode() {
                    // Answers with an already failed task instead of throwing, so any code that
                    // asks for the local node gets a failure through the Task API.
                    return Tasks.forException(new UnsupportedOperationException());
                }

                @Override
                public Task<List<Node>> getConnectedNodes() {
                    // Builds a new Node for each id on every call, so changes to sConnectedNodes
                    // show up in the next query.
                    List<Node> nodes = new ArrayList<>();
                    for (String id : sConnectedNodes) {
                        nodes.add(new Node() {
                            @Override
                            public String getId() {
                                return id;
                            }

                            @Override
                            public String getDisplayName() {
                                // For example, id "uhr-a" gets the display name "Uhr uhr-a"; the
                                // test never checks display names.
                                return "Uhr " + id;
                            }

                            @Override
                            public boolean isNearby() {
                                return true;
                            }
                        });
                    }
                    // Tasks.forResult gives a task that is already complete, so callers waiting on
                    // it get the list at once.
                    return Tasks.forResult(nodes);
                }

                @Override
                public Task<String> getCompanionPackageForNode(String node) {
                    return Tasks.forException(new UnsupportedOperationException());
                }
            };
        }

        @Implementation
        protected static MessageClient getMessageClient(Context context) {
            // An anonymous MessageClient that records sends instead of delivering them. The
            // listener methods return completed tasks, so registering or removing a listener
            // always succeeds.
            return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                @Override
                public Task<Integer> sendMessage(String node, String path, byte[] data) {
                    if (sFailingNodes.contains(node)) {
                        return Tasks.forException(new IllegalStateException("watch " + node + " out of reach"));
                    }
                    // For example, node "uhr-a", path "/BARCODE_MSG" and data "M0001" give
                    // "uhr-a/BARCODE_MSG=M0001". The bytes are decoded with the platform default
                    // charset.
                    sReceived.add(node + path + "=" + new String(data));
                    return Tasks.forResult(1);
                }

                @Override
                public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) {
                    // The overload with MessageOptions ignores the options and records the send
                    // the same way as the three-argument form.
                    return sendMessage(node, path, data);
                }

                @Override
                public Task<Void> addListener(OnMessageReceivedListener listener) {
                    return Tasks.forResult(null);
                }

                @Override
                public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
                    return Tasks.forResult(null);
                }

                @Override
                public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                    return Tasks.forResult(true);
                }
            };
        }
    }

    @Test
    public void loginSendsTheReaderIdAndLogoutAnEmptyOneToEachConnectedWatch() {
        // The three ids are added to a static list and are never removed in this class.
        sConnectedNodes.addAll(List.of("uhr-a", "uhr-b", "uhr-c"));
        sFailingNodes.add("uhr-b");
        BASettings settings = new BASettings(RuntimeEnvironment.getApplication());

        // Storing a user sends that user's reader id, here "M0001", to every watch that can be
        // reached.
        settings.setCurrentUser(TestSupport.user("leser1", "geheim1", 3, "M0001", "Erika Mustermann", true));
        // Waits for the queued sync tasks, so every send has been recorded before the assertion.
        TestSupport.finishBackgroundTasks();
        Collections.sort(sReceived);
        // Only "uhr-a" and "uhr-c" appear. The failed send to "uhr-b" is left out, and the other
        // sends still go through.
        assertEquals(List.of("uhr-a/BARCODE_MSG=M0001", "uhr-c/BARCODE_MSG=M0001"), sReceived);

        // Cleared so that the logout check sees only the sends caused by deleting the user.
        sReceived.clear();
        settings.deleteCurrentUser();
        TestSupport.finishBackgroundTasks();
        Collections.sort(sReceived);
        // Deleting the user sends empty data, so each entry ends right after "=".
        assertEquals(List.of("uhr-a/BARCODE_MSG=", "uhr-c/BARCODE_MSG="), sReceived);
    }
}

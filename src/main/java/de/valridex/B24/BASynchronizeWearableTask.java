/*
 * Sends the logged-in user's id in the background to every connected wearable node, as a message
 * on the path "/BARCODE_MSG". When no user is logged in, the payload is empty. It first collects
 * the node ids, then sends to each one in turn, waiting for each send to finish before the next,
 * and only logs failures. The Context must be the first execute argument.
 */
package de.valridex.B24;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BASynchronizeWearableTask extends AsyncTask<Context, Void, Void> {

    @Override
    protected Void doInBackground(Context... args) {
        Context context = args[0];

        BASettings settings = new BASettings(context);
        // When logged out, the message is still sent, with an empty byte array as the payload.
        String userId = (settings.isUserLoggedIn()) ? settings.getCurrentUser().getUserId() : "";

        for (String node : getNodes(context)) {
            Task<Integer> sendMessageTask =
                    Wearable.getMessageClient(context)
                            .sendMessage(node, "/BARCODE_MSG", userId.getBytes());

            try {
                // Block on a task and get the result synchronously (because this is on a background
                // thread).
                Tasks.await(sendMessageTask);

            } catch (ExecutionException exception) {
                Log.e("TAG", "Task failed: " + exception);

            } catch (InterruptedException exception) {
                Log.e("TAG", "Interrupt occurred: " + exception);
            }
        }

        return null;
    }

    /**
     * Blocks until the connected-node query finishes and returns the node ids in a set, so each
     * node appears once. On failure or interruption the error is logged and the empty set is
     * returned, so doInBackground sends nothing.
     */
    private Collection<String> getNodes(Context context) {
        HashSet<String> results = new HashSet<>();

        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(context.getApplicationContext()).getConnectedNodes();

        try {
            // Block on a task and get the result synchronously (because this is on a background thread).
            List<Node> nodes = Tasks.await(nodeListTask);

            for (Node node : nodes) {
                results.add(node.getId());
            }

        } catch (ExecutionException exception) {
            Log.e("", "Task failed: " + exception);

        } catch (InterruptedException exception) {
            Log.e("", "Interrupt occurred: " + exception);
        }

        return results;
    }
}

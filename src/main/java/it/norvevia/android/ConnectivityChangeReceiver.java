/*
 * Reacts to connectivity broadcasts by switching the main content area between a no-connection
 * screen and normal content. When the connection is lost it cancels all client requests and,
 * unless one is already showing, puts a NoConnectionFragment into R.id.content_frame on the back
 * stack. When a connection returns it pops that fragment and, if the frame is then empty, asks the
 * hosting MainActivity to set up the client again, so the receiver's context must be a
 * MainActivity.
 */
package it.norvevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import it.norvevia.android.fragments.NoConnectionFragment;
import it.norvevia.android.http.NorveviaClient;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private FragmentManager fragmentMgr;

    public ConnectivityChangeReceiver(FragmentManager fragmentManager) {
        fragmentMgr = fragmentManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isConnected(context)) {
            // No connection
            NorveviaClient.getInstance().cancelAllRequests(true);

            Fragment frag = fragmentMgr.findFragmentById(R.id.content_frame);
            // This check keeps repeated loss broadcasts from stacking several copies of the
            // no-connection screen.
            if (!(frag instanceof NoConnectionFragment)) {
                Fragment noConnectionFragment = new NoConnectionFragment();
                FragmentTransaction transaction = fragmentMgr.beginTransaction();
                transaction.replace(R.id.content_frame, noConnectionFragment).addToBackStack(null).commit();
            }
        } else {
            // Has connection
            Fragment frag = fragmentMgr.findFragmentById(R.id.content_frame);
            if (frag instanceof NoConnectionFragment) {
                // Popping immediately lets the emptiness check below see the restored state.
                fragmentMgr.popBackStackImmediate();
            }

            // No content frame initialized
            // So initializing it again!
            if (fragmentMgr.findFragmentById(R.id.content_frame) == null) {
                ((MainActivity) context).initClient();
            }
        }
    }

    private boolean isConnected(Context context) {
        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cMgr.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return info != null && info.isConnected();
    }
}

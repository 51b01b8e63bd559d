package com.brisavel.uvpatch.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisavel.uvpatch.interfaces.GraphDataListener;
import com.brisavel.uvpatch.objects.UserProfile;
import com.brisavel.uvpatch.widget.GraphViewOverallRecap;

/**
 * Shows the overall recap graph of a profile's last patch. The profile and the listener must be
 * set before the fragment is added; the graph reports its summary to the listener on first draw.
 */
public class GraphFragmentOverallRecap extends Fragment {

    private UserProfile userProfile;
    private GraphDataListener graphDataListener;

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public void setGraphDataListener(GraphDataListener graphDataListener) {
        this.graphDataListener = graphDataListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GraphViewOverallRecap graph = new GraphViewOverallRecap(getActivity());
        graph.setUserProfile(userProfile);
        graph.setGraphDataListener(graphDataListener);
        return graph;
    }
}

/*
 * Gives home screen fragments a handle on their host, set by either onAttach overload when the
 * host implements BaseHomeFragmentInterface and cleared in onDetach. Subclasses reach the host
 * through the getter, which returns null before attach, after detach, or when the host does not
 * implement the interface.
 */
package com.brisavel.uvpatch.mainscreen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class BaseHomeFragment extends Fragment {


    private BaseHomeFragmentInterface baseHomeFragmentInterface;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseHomeFragmentInterface) {
            baseHomeFragmentInterface = (BaseHomeFragmentInterface) context;
        }


    }


    /**
     * This overload captures the host on platform releases that call only the Activity form of
     * onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof BaseHomeFragmentInterface) {
            baseHomeFragmentInterface = (BaseHomeFragmentInterface) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        baseHomeFragmentInterface = null;
    }

    public BaseHomeFragmentInterface getBaseHomeFragmentInterface() {
        return baseHomeFragmentInterface;
    }
}

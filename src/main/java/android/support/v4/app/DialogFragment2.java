package android.support.v4.app;

/**
 * A support DialogFragment that can be shown after the activity saved its state, and that may be
 * an anonymous class: the support library refuses those in FragmentTransaction.add, so the add is
 * made here as add(this, tag) makes it, without that check. An anonymous dialog is not recreated
 * from saved state. These never call show(), which subclasses may route here.
 */
public class DialogFragment2 extends DialogFragment {

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        mDismissed = false;
        mShownByMe = true;
        FragmentTransaction transaction = manager.beginTransaction();
        add((BackStackRecord) transaction, tag);
        transaction.commitAllowingStateLoss();
    }

    public int showAllowingStateLoss(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        mShownByMe = true;
        add((BackStackRecord) transaction, tag);
        mViewDestroyed = false;
        mBackStackId = transaction.commitAllowingStateLoss();
        return mBackStackId;
    }

    private void add(BackStackRecord transaction, String tag) {
        mFragmentManager = transaction.mManager;
        mTag = tag;
        BackStackRecord.Op op = new BackStackRecord.Op();
        op.cmd = BackStackRecord.OP_ADD;
        op.fragment = this;
        transaction.addOp(op);
    }
}

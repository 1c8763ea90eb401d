package it.selretra.app.fragment;

import android.support.v4.app.Fragment;

/**
 * Root of the app's fragments.
 */
public class BaseFragment extends Fragment {
}

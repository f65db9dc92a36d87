package de.priraria.authenticator;

import androidx.fragment.app.Fragment;

/**
 * The licence screen's fragment, which InformationActivity looks for when it stops.
 */
public class LicenseFragment extends Fragment {
}

package com.tallera.demo;

import com.tallera.android.lib.TalleraApplication;

/**
 * Demo application class, which takes all its behavior from TalleraApplication.
 */
public class TalleraDemoApplication extends TalleraApplication {
}

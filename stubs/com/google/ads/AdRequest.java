// Stand-in for the AdMob ad request handed to AdView.loadAd.
package com.google.ads;

public class AdRequest
{
}

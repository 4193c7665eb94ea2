// Stand-in for MPAndroidChart's YAxis, written for this project (not the real library).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}

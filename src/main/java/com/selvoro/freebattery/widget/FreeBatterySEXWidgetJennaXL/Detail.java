/*
 * Shows a full battery report with the level picture, percent, charging status, power source,
 * health, voltage and temperature. Its receiver is registered in onCreate and unregistered in
 * onDestroy, so the views update for as long as the activity exists. Because the battery-change
 * broadcast is sticky, the receiver gets the current state as soon as it is registered. Tapping
 * the picture closes the screen.
 */
package com.selvoro.freebattery.widget.FreeBatterySEXWidgetJennaXL;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class Detail extends Activity {
    /**
     * These view references are filled in onCreate before the receiver is registered, so onReceive
     * can use them.
     */
    private TextView textLevel;
    private TextView textStatus;
    private TextView textPlugged;
    private TextView textHealth;
    private TextView textVoltage;
    private TextView textTemperature;
    private ImageView imageThumbnail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.detail);

	    setTitle(R.string.detail_title);

	    textLevel = findViewById(R.id.TextViewLevelText);
	    textStatus = findViewById(R.id.TextViewStatusText);
	    textPlugged = findViewById(R.id.TextViewPluggedText);
	    textHealth = findViewById(R.id.TextViewHealthText);
	    textVoltage = findViewById(R.id.TextViewVoltageText);
	    textTemperature = findViewById(R.id.TextViewTemperatureText);
	    imageThumbnail = findViewById(R.id.ImageViewThumbnail);
	    
	    imageThumbnail.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
	      });

		// Registration happens after all the view lookups because the sticky intent may be
		// delivered right away.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	  @Override
	  public void onStart() {
	    super.onStart();
	  }

	  @Override
	  public void onDestroy() {
	    unregisterReceiver(mBatteryInfoReceiver);
	    super.onDestroy();
	  }

	public BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int currentLevel = intent.getIntExtra("level", 0);
				int pic = 50;

				  // Uses the same ten-step bucketing as the widget, so for example a level of 55
				  // shows img_60.
				  if (currentLevel <= 10) {
					  pic = 10;
				  } else if (currentLevel <= 20) {
					  pic = 20;
				  } else if (currentLevel <= 30) {
					  pic = 30;
				  } else if (currentLevel <= 40) {
					  pic = 40;
				  } else if (currentLevel <= 50) {
					  pic = 50;
				  } else if (currentLevel <= 60) {
					  pic = 60;
				  } else if (currentLevel <= 70) {
					  pic = 70;
				  } else if (currentLevel <= 80) {
					  pic = 80;
				  } else if (currentLevel <= 90) {
					  pic = 90;
				  } else if (currentLevel <= 100)  {
					  pic = 100;
				  }

				  imageThumbnail.setImageResource(getResources().getIdentifier("img_" + pic, "drawable", getPackageName()));
				  textLevel.setText(currentLevel + "%");

				  int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				  String strStatus = "";
				  // Status codes without a case here leave the text empty.
				  switch (status) {
				  	case BatteryManager.BATTERY_STATUS_UNKNOWN: {
  						strStatus = "Unknown";
  						break;
  					}
				  	case BatteryManager.BATTERY_STATUS_CHARGING: {
				  		strStatus = "Charging";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_STATUS_DISCHARGING: {
				  		strStatus = "Discharging";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
				  		strStatus = "Not charging";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_STATUS_FULL: {
				  		strStatus = "Full";
				  		break;
				  	}
				  }				  	
				  textStatus.setText(strStatus);

				  // With no plugged extra the default -1 falls to the default case, and a value of
				  // 0 also shows as Unplugged.
				  int plugged = intent.getIntExtra("plugged", -1);
				  String strPlugged = "";
				  switch (plugged) {
				    case BatteryManager.BATTERY_PLUGGED_AC: {
				    	strPlugged = "AC";
				    	break;
				    }
				    case BatteryManager.BATTERY_PLUGGED_USB: {
				    	strPlugged = "USB";
				    	break;
				    }
				    case BatteryManager.BATTERY_PLUGGED_WIRELESS: {
				    	strPlugged = "Wireless";
				    	break;
				    }
				    case BatteryManager.BATTERY_PLUGGED_DOCK: {
				    	strPlugged = "Dock";
				    	break;
				    }
				    default: {
				    	strPlugged = "Unplugged";
				    	break;
				    }
				  }
				  textPlugged.setText(strPlugged);

				  int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
				  String strHealth = "";
				  // Health codes not listed here, such as cold, leave the text empty.
				  switch (health) {
				  	case BatteryManager.BATTERY_HEALTH_UNKNOWN: {
				  		strHealth = "Unknown";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_HEALTH_DEAD: {
				  		strHealth = "Dead";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_HEALTH_GOOD: {
				  		strHealth = "Good";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_HEALTH_OVERHEAT: {
				  		strHealth = "Overheat";
				  		break;
				  	}
				  	case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
				  		strHealth = "Overvoltage";
				  		break;
				  	}
				  }
				  textHealth.setText(strHealth);

				  // The voltage extra is in millivolts, so 4123 shows as 4.123V.
				  float voltage = intent.getIntExtra("voltage", 0);
				  textVoltage.setText(String.valueOf(voltage/1000) + "V");

				  // The temperature is in tenths of a degree Celsius. For example, 285 gives
				  // 28.5°C and 32 + 28.5 × 1.8 = 83.3°F. If the extra is missing, the default 1
				  // gives 0.1°C.
				  float temperatureInCelsius = intent.getIntExtra("temperature", 1) / 10f;
				  float temperatureInFahrenheit = 32 + (temperatureInCelsius * 1.8f);
				  DecimalFormat df = new DecimalFormat();
				  df.setMaximumFractionDigits(1);
				  textTemperature.setText(temperatureInCelsius + "\u00B0" + "C" + "/" + df.format(temperatureInFahrenheit) + "\u00B0" + "F");
			}
		  }
	};	
}

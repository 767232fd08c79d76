/*
 * Shows the app's settings screen and keeps it in step with a device reached through
 * SerialCommunicationAndroid. When the user changes a preference, onSharedPreferenceChanged parses
 * the stored value and sends it to port, but only while port.connected is true. The public set…
 * methods work the other way: they write a value into SharedPreferences and the matching widget
 * with the change listener detached, so the update is not sent back to the device. onCreate wires
 * the button-like preferences, and onResume and onPause attach and detach the listener. The
 * fragment relies on the main and port it was built with.
 */
package net.ixbedor.android.airdash;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class PrefsFragment extends PreferenceFragment implements
OnSharedPreferenceChangeListener {
	
	/**
	 * Debug flag; when true, onSharedPreferenceChanged logs a line for shift_light changes.
	 */
	boolean D=false;
	SerialCommunicationAndroid port;
	MainActivity main;
	
	/**
	 * Stores the activity and port used by every click handler and by the change listener.
	 */
	public PrefsFragment(MainActivity _main, SerialCommunicationAndroid _port){
		port=_port;
		main=_main;
	}
	/**
	 * Leaves port and main unset, yet the click handlers, the change listener and several setters
	 * read them.
	 */
	public PrefsFragment(){
		
	}

	     /**
	      * Both are set in onCreate and set again in onResume. Every setter below writes through
	      * this single editor and commits it at once.
	      */
	     SharedPreferences settings;
	     SharedPreferences.Editor editor;
	    
	    AlertDialog  aboutDialog; 
	    AlertDialog termsDialog;
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Builds the preference screen first; every findPreference call below depends on it.
	        addPreferencesFromResource(R.xml.preferences);
	        
	        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        editor = settings.edit();
	        
	        

	        Preference loaderButton = getPreferenceManager().findPreference(
	                "link_loader");
	    	// The null checks skip wiring for any key the XML doesn't declare, instead of
	    	// throwing.
	    	if (loaderButton != null) {
	    	loaderButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	            
			// Gives SettingsFile the package name and returns true, which marks the click as
			// handled.
			public boolean onPreferenceClick(Preference preference) {
					SettingsFile.setPackageName("net.ixbedor.android.airdash");
	                 return true;
	            }
	        });
	    	}
	    	
	    	Preference maxTempButton = getPreferenceManager().findPreference(
	                "set_max_temp");
	    	if (maxTempButton != null) {
	    		maxTempButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		            
				public boolean onPreferenceClick(Preference preference) {
		                		// The command is sent only over a live connection; otherwise the
		                		// click does nothing.
		                		if (port.connected)port.SetNowAsMaxTemp();
		                 return true;
		            }
		        });
			}
	        
	        Preference button = getPreferenceManager().findPreference(
	                "forget_device");
	    	if (button != null) {
				button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				            
						public boolean onPreferenceClick(Preference preference) {
						// Clears the stored device address through deleteBluetoothDevice below.
						deleteBluetoothDevice();
				       return true;
				   }
			});
			}

	        Preference aboutButton = getPreferenceManager().findPreference(
	        		"about");
	    	if (aboutButton != null) {
	    	aboutButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	            
			public boolean onPreferenceClick(Preference preference) {
					// Inflates from main rather than getActivity(), so the dialog depends on the
					// activity passed to the constructor.
					LayoutInflater li = LayoutInflater.from(main);
					
					View aboutView = li.inflate(R.layout.about_dialog, null);
					AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(main);
					
					aboutDialogBuilder.setView(aboutView);

					TextView firmwareId = aboutView.findViewById(R.id.firmware_version_value);
					// The version packs a type and a number into one int. For example 215 gives
					// type 215/100 = 2 and number (215%100)/10.0 = 1.5. A type with no prefix case
					// shows only the number. If the version is 0 or less, the layout's own text
					// stays.
					if (port.firmwareVersion>0){
						int firmwareType=port.firmwareVersion/100;
						double firmware=(port.firmwareVersion%100)/10.0;
						String firmwarePrefix="";
						if(firmwareType==1)firmwarePrefix="Mc2a-";
						else if (firmwareType==2)firmwarePrefix="YD01-";
						firmwareId.setText(firmwarePrefix+port.twoDigitsFormat.format(firmware));
					}
					
					TextView hardwareId = aboutView.findViewById(R.id.hardware_version_value);
					// Uses the same split as the firmware above, e.g. 123 gives type 1 and 2.3.
					if (port.hardwareVersion>0){
						int hardwareType=port.hardwareVersion/100;
						double hardware=port.hardwareVersion%100/10.0;
						String hardwarePrefix="";
						if(hardwareType==1)hardwarePrefix="k21-";
						if(hardwareType==2)hardwarePrefix="Y-Dash-";
						hardwareId.setText(hardwarePrefix+port.twoDigitsFormat.format(hardware));
					}
					
					TextView softwareId = aboutView.findViewById(R.id.software_version_value);
					String versionName="---";
					// If the package lookup throws, the exception is ignored and the label shows
					// "---".
					try{
				        versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
				    }
				    catch (Exception e){
				        // It will never happen unless the package has been deleted
				    }
					softwareId.setText(versionName);					
					
					
					aboutDialog = aboutDialogBuilder.create();
					aboutDialog.show();
					
	                 return true;
	            }
	        });
	    	}
	    	
	    	
	    	Preference termsButton = getPreferenceManager().findPreference(
	        		"terms");
	    	// Unlike the other buttons, this lookup is used without a null check, so the "terms"
	    	// key must exist in the XML.
	    	termsButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				        
						public boolean onPreferenceClick(Preference preference) {
							LayoutInflater li = LayoutInflater.from(main);
							
							View termsView = li.inflate(R.layout.terms_dialog, null);
							AlertDialog.Builder termsDialogBuilder = new AlertDialog.Builder(main);
							
							termsDialogBuilder.setView(termsView);

							CheckBox acceptCheckbox = termsView.findViewById(R.id.acceptTermsCheckbox);
							// Starts from the acceptance flag held on port, not from
							// SharedPreferences.
							acceptCheckbox.setChecked(port.termsAccepted);
							final OnClickListener acceptCheckboxListener = new View.OnClickListener() {
								
								public void onClick(View v) {
									// Each tick or untick is committed right away and copied to
									// port through setTermsAccepted.
									setTermsAccepted(((CheckBox) v).isChecked());
								}
								
							};
							acceptCheckbox.setOnClickListener(acceptCheckboxListener);							
							
							
							
							termsDialog = termsDialogBuilder.create();
							termsDialog.show();
							
				             return true;
				        }
		    });
	    	
	    	

	    	Preference gearButton = getPreferenceManager().findPreference(
	    			"start_gear_calibration");
	        if (gearButton != null) {
	    	gearButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	            
			public boolean onPreferenceClick(Preference preference) {
					// Calibration starts only when port exists, is connected and shows a gear
					// indicator. The pager moves to page 0 before calibration is started.
					if (port!=null)if (port.connected)
					if(port.displayGearIndicator){
						main.mViewPager.setCurrentItem(0);
						port.startGearsCalibration();
					}
					
	                 return true;
	            }
	        });
	        }

	    }
	    
	    
	    /**
	     * Runs for every committed change while registered, including changes made by other code.
	     * Each key is checked on its own, and the widget type decides which branch can run.
	     * Changes made while disconnected stay only in SharedPreferences and are not sent later
	     * from here. Keys that match no branch, such as termsAccepted, are ignored.
	     */
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	            String key) {

	    	 Preference preference = findPreference(key);	 
			if (preference instanceof ListPreference) {
				ListPreference listPref = (ListPreference) preference;
		 
				if (key.equals("rpm_scale"))
				if(port.connected){
					// The stored list value is parsed with Integer.parseInt, so a value that isn't
					// a number throws NumberFormatException.
					port.SetRpmScale(Integer.parseInt(listPref.getValue()));
				}
				
				if (key.equals("odo_source"))
				if(port.connected){
					int val =Integer.parseInt(listPref.getValue());
					// Value 0 maps to SetOdoSource(false) and any other value to true, the
					// opposite of the mapping for unit below.
					if (val==0)
						port.SetOdoSource(false);
					else
						port.SetOdoSource(true);
				}
				
				
				if (key.equals("unit"))
				if(port.connected){
					int val =Integer.parseInt(listPref.getValue());
					// Value 0 means metric. setUnit writes 0 for metric=true, so the two
					// directions agree.
					if (val==0)
						port.SetMetric(true);
					else
						port.SetMetric(false);
				}
				
				if (key.equals("fuel_mode"))
				if(port.connected){
					port.SetFuelMode(Integer.parseInt(listPref.getValue()));
				}
				
				if (key.equals("fuel_resistance"))
				if(port.connected){
					port.SetFuelPuLevel(Integer.parseInt(listPref.getValue()));
				}
				
				
				if (key.equals("temp_sensor_type"))
				if(port.connected){
					port.SetTempInverted(Integer.parseInt(listPref.getValue()));
				}
				
				if (key.equals("temp_resistance"))
				if(port.connected){
					port.SetTempPuLevel(Integer.parseInt(listPref.getValue()));
				}
				
				
			}	 
			if (preference instanceof EditTextPreference) {
				EditTextPreference etp = (EditTextPreference) preference;
		 
				if (key.equals("shift_light"))
				if(port.connected){
					if(D)Log.d("VNT", "called");
					// Text that is empty or not a number throws here, since the text is parsed
					// without a check.
					port.SetRpmLampThreshold(Integer.parseInt(etp.getText()));
				}
				
				if (key.equals("mm_per_interrupt"))
				if(port.connected){
					port.SetMmPerInterrupt(Integer.parseInt(etp.getText()));
				}
				
				if (key.equals("bluetooth_pin"))
				if(port.connected){
					// Only a PIN of exactly four characters is sent, one char per argument. Any
					// other length shows a toast, posted to main's handler, and nothing is sent.
					if (etp.getText().length()==4){
						port.SetFirstPasswordCharset(etp.getText().charAt(0), etp.getText().charAt(1), etp.getText().charAt(2), etp.getText().charAt(3));
					}else{
						main.mHandler.post(new Runnable(){
							public void run(){
								Toast.makeText(getActivity(),
		                				main.getString(R.string.password_short), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				
				if (key.equals("total_km"))
					if(port.connected){
						port.SetTotalKm(Integer.parseInt(etp.getText()));
					}
			}
			
			// Reads the picker's mSelectedValue field directly rather than the stored int.
			if (preference instanceof VNTNumberPickerPreference) {
				VNTNumberPickerPreference pickPref = (VNTNumberPickerPreference) preference;
				
				if (key.equals("rpm_filter"))
				if(port.connected){
					port.SetRpmFilterLevel(pickPref.mSelectedValue);
				}
				
				if (key.equals("wheel_filter"))
					if(port.connected){
						port.SetWheelFilterLevel(pickPref.mSelectedValue);
					}
				
				if (key.equals("sparksPer2Rev"))
				if(port.connected){
					port.SetSparksPer2Revs(pickPref.mSelectedValue);
				}
			}
			
			if (preference instanceof CheckBoxPreference) {
				CheckBoxPreference checkPref = (CheckBoxPreference) preference;
		 
				if (key.equals("fuel_inverted"))
				if(port.connected){
					port.SetFuelInverted(checkPref.isChecked());
				}

				if (key.equals("display_gear"))
					if(port.connected){
						port.SetDisplayGear(checkPref.isChecked());
					}
				
				// Applied even while disconnected, because it only changes the activity's screen
				// orientation.
				if (key.equals("invert_screen"))
				{
					if(checkPref.isChecked()){
						main.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}else{
						main.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
				
				
				if (key.equals("temp_calibration_mode"))
				{
					// When disconnected, the checkbox is reverted through undoTempCalibration, so
					// calibration mode can't look active without a device.
					if(port.connected){
					port.StartTempCalibration(checkPref.isChecked());
					}else{
						undoTempCalibration(checkPref.isChecked());
					}
				}
				
				if (key.equals("fuel_calibration_mode"))
				{
					if(port.connected){
					port.StartFuelCalibration(checkPref.isChecked());
					}else{
						undoFuelCalibration(checkPref.isChecked());
					}
				}
			}
		}
		
		
	    /**
	     * Gets the preferences again and attaches the listener so that edits reach the device;
	     * each resume is paired with the detach in onPause.
	     */
	    public void onResume() {
	    	settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        settings.registerOnSharedPreferenceChangeListener(this);
	        editor = settings.edit();
	        
	        super.onResume();
	    }
	    
	    public void onPause() {
	    	// Relies on settings set in onResume; calling onPause without a prior resume would
	    	// find it null.
	    	settings.unregisterOnSharedPreferenceChangeListener(this);
	        super.onPause();
	    }
	    
		
	    
		/**
		 * The same pattern runs through the setters below: detach the listener, commit the value,
		 * update the widget's text and summary, then attach again. Without the detach, both the
		 * commit and the widget update would fire onSharedPreferenceChanged and send the value
		 * just received back to port.
		 */
		public void setMmPerPulse(int mm){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			
			// Stored as a string because EditTextPreference keeps its text as a string;
			// onSharedPreferenceChanged parses it back.
			editor.putString("mm_per_interrupt", Integer.toString(mm));
			editor.commit();
			
			
			EditTextPreference mmPerInterrupt  = (EditTextPreference)findPreference("mm_per_interrupt");
			
			mmPerInterrupt.setSummary(Integer.toString(mm));
			mmPerInterrupt.setText(Integer.toString(mm));
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setShiftLightRpm(int rpm){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			
			editor.putString("shift_light", Integer.toString(rpm));
			editor.commit();
			
			
			EditTextPreference shiftLight  = (EditTextPreference)findPreference("shift_light");
			shiftLight.setSummary(Integer.toString(rpm));
			shiftLight.setText(Integer.toString(rpm));
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		/**
		 * The PIN is stored as given; the four-character check applies only to user edits in
		 * onSharedPreferenceChanged.
		 */
		public void setPin(String pin){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			
			
			editor.putString("bluetooth_pin", pin);
			editor.commit();
			
			
			EditTextPreference bluetoothPin  = (EditTextPreference)findPreference("bluetooth_pin");
			
			bluetoothPin.setSummary(pin);
			bluetoothPin.setText(pin);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setRpmScale(int scaleIndex){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putString("rpm_scale", Integer.toString(scaleIndex));
			editor.commit();

			
			ListPreference rpmScale = (ListPreference)findPreference("rpm_scale");
			// scaleIndex must be a valid index into R.array.scaleentries, or an
			// ArrayIndexOutOfBoundsException is thrown.
			rpmScale.setSummary(getResources().getStringArray(R.array.scaleentries)[scaleIndex]);
			rpmScale.setValueIndex(scaleIndex);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setFuelMode(int modeIndex){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putString("fuel_mode", Integer.toString(modeIndex));
			editor.commit();		
				
			ListPreference fuelMode = (ListPreference)findPreference("fuel_mode");
			// The summary is chosen by port.fuelMode, while the stored value and the selection use
			// modeIndex.
			fuelMode.setSummary(getResources().getStringArray(R.array.fuelmodeentries)[port.fuelMode]);
			fuelMode.setValueIndex(modeIndex);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			// Mode 0 turns off all three fuel options. Mode 1 turns on inversion and the pull-up,
			// but clears and locks calibration. Mode 2 turns everything on. Any other index
			// changes only the stored value and the selection.
			if (modeIndex==0){
				CheckBoxPreference fuelInv = (CheckBoxPreference)findPreference("fuel_inverted");
				fuelInv.setEnabled(false);
				ListPreference fuelPullup = (ListPreference)findPreference("fuel_resistance");
				fuelPullup.setEnabled(false);
				CheckBoxPreference fuelCalib = (CheckBoxPreference)findPreference("fuel_calibration_mode");
				// The listener is attached again before this point, so if the box was checked,
				// clearing it fires onSharedPreferenceChanged for fuel_calibration_mode.
				fuelCalib.setChecked(false);
				fuelCalib.setEnabled(false);
			}			
			if (modeIndex==1){
				CheckBoxPreference fuelInv = (CheckBoxPreference)findPreference("fuel_inverted");
				fuelInv.setEnabled(true);
				ListPreference fuelPullup = (ListPreference)findPreference("fuel_resistance");
				fuelPullup.setEnabled(true);
				CheckBoxPreference fuelCalib = (CheckBoxPreference)findPreference("fuel_calibration_mode");
				fuelCalib.setChecked(false);
				fuelCalib.setEnabled(false);
				//make sure no minimum/maximum calibration data interfers
				port.SetFuelMappedWhenMin(0);
				// Mode 1 resets the mapped range to the full 0–255 span, as the comment above
				// says.
				port.SetFuelMappedWhenMax(255);
			}
			if (modeIndex==2){
				CheckBoxPreference fuelInv = (CheckBoxPreference)findPreference("fuel_inverted");
				fuelInv.setEnabled(true);
				ListPreference fuelPullup = (ListPreference)findPreference("fuel_resistance");
				fuelPullup.setEnabled(true);
				CheckBoxPreference fuelCalib = (CheckBoxPreference)findPreference("fuel_calibration_mode");
				fuelCalib.setEnabled(true);
			}
		}		

		public void setUnit(boolean metric){
			int unitIndex;
			// metric=true gives index 0 and false gives 1, the same mapping
			// onSharedPreferenceChanged uses for the "unit" key.
			if (metric) unitIndex=0;
			else unitIndex=1;
			
			
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putString("unit", Integer.toString(unitIndex));
			editor.commit();
			
			
			ListPreference unit = (ListPreference)findPreference("unit");
			unit.setSummary(main.getResources().getStringArray(R.array.speedoentries)[unitIndex]);
			unit.setValueIndex(unitIndex);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setSource(boolean useGps){
			int sourceIndex;
			// useGps=true gives index 1. onSharedPreferenceChanged turns index 1 back into
			// SetOdoSource(true).
			if (useGps) sourceIndex=1;
			else sourceIndex=0;
			
			
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putString("odo_source", Integer.toString(sourceIndex));
			editor.commit();
			
			
			ListPreference odosource = (ListPreference)findPreference("odo_source");
			odosource.setSummary(main.getResources().getStringArray(R.array.speedo_source_entries)[sourceIndex]);
			odosource.setValueIndex(sourceIndex);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		
		public void setRpmFilter(int value){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			// Stored as an int, unlike the string-valued list and text keys above.
			editor.putInt("rpm_filter", value);
			editor.commit();
			
			
			VNTNumberPickerPreference rpmFilter = (VNTNumberPickerPreference)findPreference("rpm_filter");
			// Passes the int straight to the picker preference's own setSummary(int) and setValue.
			rpmFilter.setSummary(value);
			rpmFilter.setValue(value);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setWheelFilter(int value){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putInt("wheel_filter", value);
			editor.commit();
			
			
			VNTNumberPickerPreference wheelFilter = (VNTNumberPickerPreference)findPreference("wheel_filter");
			wheelFilter.setSummary(value);
			wheelFilter.setValue(value);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setSparksPer2Revs(int value){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putInt("sparksPer2Rev", value);
			editor.commit();
			
			
			VNTNumberPickerPreference sparks = (VNTNumberPickerPreference)findPreference("sparksPer2Rev");
			sparks.setSummary(value);
			sparks.setValue(value);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		
		public void setTempInverted(int inverted){
			// Detaches through the settings field, not through getPreferenceManager(), so settings
			// must already be set by onCreate or onResume.
			settings.unregisterOnSharedPreferenceChangeListener(this);

			editor.putString("temp_sensor_type", Integer.toString(inverted));
			editor.commit();

			ListPreference tempInv = (ListPreference)findPreference("temp_sensor_type");
			// inverted is used directly as an array index, so it must fall within
			// temp_sensor_entries.
			tempInv.setSummary(main.getResources().getStringArray(R.array.temp_sensor_entries)[inverted]);
			tempInv.setValueIndex(inverted);

			settings.registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setTempPullup(int value){
			// Only values of 4 and up are applied, shifted down by 4; for example 5 selects entry
			// 1. Values below 4 are ignored.
			if (value>=4){

				int i = value-4;
				getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
				// The index goes under temp_pullup_level, while setValueIndex below also stores it
				// as the temp_resistance list value.
				editor.putInt("temp_pullup_level", i);
				editor.commit();

				ListPreference tempPullup = (ListPreference)findPreference("temp_resistance");
				tempPullup.setSummary(main.getResources().getStringArray(R.array.tempentries)[i]);
				tempPullup.setValueIndex(i);

				getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
		}
		
		
		public void setFuelInverted(boolean inverted){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putBoolean("fuel_inverted", inverted);
			editor.commit();
			
			
			CheckBoxPreference fuelInv = (CheckBoxPreference)findPreference("fuel_inverted");
			fuelInv.setChecked(inverted);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setFuelPullup(int value){
			// Uses the same offset as setTempPullup: 6 selects fuelentries[2], and values below 4
			// are ignored.
			if (value>=4){

				int i = value-4;
				getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
				editor.putInt("fuel_pullup_level", i);
				editor.commit();

				ListPreference fuelPullup = (ListPreference)findPreference("fuel_resistance");
				fuelPullup.setSummary(main.getResources().getStringArray(R.array.fuelentries)[i]);
				fuelPullup.setValueIndex(i);

				getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
		}
		
		/**
		 * Commits lastChoice, then sets the checkbox to the opposite value with the listener
		 * detached. This puts the box back to its state before the click without sending anything
		 * to the device.
		 */
		public void undoFuelCalibration(boolean lastChoice){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			
			editor.putBoolean("fuel_calibration_mode", lastChoice);
			editor.commit();
			
			
			CheckBoxPreference fuelCalib = (CheckBoxPreference)findPreference("fuel_calibration_mode");
			fuelCalib.setChecked(!lastChoice);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void undoTempCalibration(boolean lastChoice){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			
			editor.putBoolean("temp_calibration_mode", lastChoice);
			editor.commit();
			
			
			CheckBoxPreference tempCalib = (CheckBoxPreference)findPreference("temp_calibration_mode");
			tempCalib.setChecked(!lastChoice);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void setTermsAccepted(boolean accepted){
			// Commits with the listener still attached. This causes no device command, because no
			// branch in onSharedPreferenceChanged matches this key.
			editor.putBoolean("termsAccepted", accepted);
			editor.commit();
			
			// Keeps port's copy in step, since the terms dialog reads its initial state from port.
			port.termsAccepted=accepted;
		}
		
		public void setDisplayGear(boolean isVisible){
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			editor.putBoolean("display_gear", isVisible);
			editor.commit();
			
			
			CheckBoxPreference dispGear = (CheckBoxPreference)findPreference("display_gear");
			dispGear.setChecked(isVisible);
			
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		
		public void deleteBluetoothDevice()
		{
			// Stores the literal text "null" under deviceAddress rather than removing the key.
			editor.putString("deviceAddress", "null");
			editor.commit();
		}
	    


}

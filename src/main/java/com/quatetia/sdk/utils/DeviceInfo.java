/*
 * Gathers Build properties, a system platform property, the Wi-Fi SSID and a CPU line from
 * /proc/cpuinfo into one JSONObject. It then classifies that object with a chain of string tests
 * and stores the resulting label under "emulator". detectEmulator works only from the JSON, so
 * collectDeviceInfo must fill "abi", "cpu", "ssid" and the other keys before calling it.
 * reportDeviceInfo runs the collection on a new thread and hands the serialized JSON to
 * RequestFactory to send. Most failures are printed and replaced by fallback values rather than
 * passed to the caller.
 */
package com.quatetia.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import com.quatetia.sdk.network.RequestFactory;

public class DeviceInfo {

	public static JSONObject collectDeviceInfo(Context context) {
		JSONObject json = new JSONObject();

		String board = Build.BOARD;
		String bootloader = Build.BOOTLOADER;
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String display = Build.DISPLAY;
		String fingerprint = Build.FINGERPRINT;
		String hardware = Build.HARDWARE;
		String host = Build.HOST;
		String id = Build.ID;
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String abi = Build.CPU_ABI;
		String product = Build.PRODUCT;
		String tags = Build.TAGS;
		String type = Build.TYPE;
		String versionRelease = Build.VERSION.RELEASE;
		// platform starts as the property name itself, so if the reflective lookup below fails the
		// JSON carries that name instead of a platform value.
		String platform = "ro.board.platform";

		try {
			Class<?> classType = Build.class;
			// getDeclaredMethod reaches the non-public getString(String) on Build, and
			// setAccessible lets it be called; invoke gets null as its receiver because the method
			// is static.
			Method getString = classType.getDeclaredMethod("getString", String.class);
			getString.setAccessible(true);
			platform = (String) getString.invoke(null, "ro.board.platform");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			json.put("board", board);
			json.put("bootloader", bootloader);
			json.put("brand", brand);
			json.put("device", device);
			json.put("display", display);
			json.put("fingerprint", fingerprint);
			json.put("hardware", hardware);
			json.put("host", host);
			json.put("id", id);
			json.put("manufacturer", manufacturer);
			json.put("model", model);
			json.put("abi", abi);
			json.put("product", product);
			json.put("tag", tags);
			json.put("type", type);
			json.put("os", versionRelease);
			json.put("platform", platform);
			// Both helpers return "unknown" when their source yields nothing, so these keys are
			// present on every successful put.
			json.put("ssid", DeviceInfo.getWifiSsid(context));
			json.put("cpu", DeviceInfo.readCpuModel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Starts at "Other" so a failed detection still yields a label for the "emulator" key.
		String emulatorname = "Other";
		try {
			// detectEmulator rethrows JSONException without declaring it; the broad catch here
			// turns that back into "Other".
			emulatorname = DeviceInfo.detectEmulator(json);
		} catch (Exception e) {
			e.printStackTrace();
			emulatorname = "Other";
		}
		try {
			json.put("emulator", emulatorname);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Returns the text after the first colon on the first line whose key is "Hardware", "MSM
	 * Hardware" or "model name", compared case-insensitively. For example, "Hardware : Qualcomm"
	 * gives "Qualcomm". Only text up to any second colon is kept, lines without a colon are
	 * skipped, and "unknown" comes back when nothing matches or the file can't be read.
	 */
	public static String readCpuModel() {
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] parts = line.split(":");
				if (parts.length < 2) {
					continue;
				}
				String key = parts[0].trim();
				if (key.equalsIgnoreCase("Hardware") || key.equalsIgnoreCase("MSM Hardware")
						|| key.equalsIgnoreCase("model name")) {
					return parts[1].trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "unknown";
	}

	public static String getWifiSsid(Context context) {
		// Asks the application context for the Wi-Fi service and returns "unknown" only when that
		// service is missing; the SSID text is passed on as the platform reports it.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			return info.getSSID();
		}
		return "unknown";
	}

	public static String detectEmulator(JSONObject json) {
		try {
			String emulatorname = "Other";

			// Any ABI containing "arm" ends the checks at once with "Real". json.get throws
			// JSONException when "abi" is absent, and sneakyThrow passes that up unchecked.
			if (json.get("abi") != null && json.optString("abi").contains("arm"))
				return "Real";

			String hardware = json.optString("hardware");
			String manufacturer = json.optString("manufacturer");
			String platform = json.optString("platform");
			String fingerprint = json.optString("fingerprint");

			// optString returns "" rather than null for a missing key, so this guard always
			// passes. The branches below are tried in order and the first match sets the label.
			if (hardware != null && manufacturer != null && platform != null && fingerprint != null) {
				// Tiantian
				if (json.get("cpu") != null
						&& json.optString("cpu").trim().equalsIgnoreCase("placeholder")) {
					emulatorname = "TianTian";
				}
				// Tencent
				else if (manufacturer.equalsIgnoreCase("tencent")
						|| json.optString("brand").equalsIgnoreCase("tencent")) {
					emulatorname = "Tencent";
				}

				// Yeshen
				else if (json.optString("bootloader").equalsIgnoreCase("moto")
						&& hardware.equalsIgnoreCase("qcom")
						&& json.optString("type").equalsIgnoreCase("user")) {
					emulatorname = "Yeshen";
				}

				// Blue
				else if (json.get("ssid") != null && json.optString("ssid").contains("Blue")) {
					emulatorname = "Bluestack";
				}

				// MUMU
				else if (manufacturer.equalsIgnoreCase("Netease")
						|| json.optString("model").equalsIgnoreCase("mumu"))
					emulatorname = "MuMu";

				else {
					// Reached only when no earlier test matched; two more combinations of
					// platform, hardware and fingerprint are tried, and if neither holds the label
					// stays "Other".
					if (platform.equalsIgnoreCase("asop-user") && hardware.equalsIgnoreCase("androidx86")
							&& fingerprint.contains("asus")) {
						// Leidian
						emulatorname = "Leidian";
					} else if (hardware.equalsIgnoreCase("intel")
							&& platform.equalsIgnoreCase("gmin")) {
						// Xiaoyao
						emulatorname = "Xiaoyao";
					}
				}
			}

			return emulatorname;
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The context is captured by the runnable, and all collection happens off the calling thread,
	 * so the caller never waits on file or Wi-Fi reads.
	 */
	public static void reportDeviceInfo(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = collectDeviceInfo(context);
				// The request is built from the JSON text and started from this worker thread.
				RequestFactory.createEmulatorEventRequest(json.toString()).start();
			}
		}).start();
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

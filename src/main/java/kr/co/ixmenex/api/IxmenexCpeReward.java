/*
 * Runs a two-request reward flow on one background executor. action() and start() branch on the
 * step number returned by StepManager.a(context), and steps 0, 100 or 200 can lead to
 * runEncryption, which submits EncryptAsyncTask. That task gathers account, package and encrypted
 * device fields into the shared params map and posts them. On success it stores the returned
 * message as "key" and launches RewardAsyncTask, which posts the same map again. Outcomes and
 * failures are reported through the single callback, with a step id and a numeric code or stage
 * label as the message.
 */
package kr.co.ixmenex.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IxmenexCpeReward {
	public interface IxmenexCpeRewardCallback {
		/**
		 * stepId is the value of StepManager.a(context) at reporting time; message holds a numeric
		 * code as text, or a failing stage label from buildDeviceParams.
		 */
		public abstract void onResult(boolean isSuccess, Integer stepId, String message);
	}

	private Context context;
	private Map<String, String> params;
	/**
	 * Defaults to a no-op so every onResult call works before a listener is set; the tasks read
	 * this field when they report, so a replacement also reaches flows already running.
	 */
	private IxmenexCpeRewardCallback callback = new IxmenexCpeRewardCallback() {
		@Override
		public void onResult(boolean isSuccess, Integer stepId,
				String message) {
		}
	};

	/**
	 * Static, so all instances share one worker; runEncryption shuts it down after each submission
	 * and rebuilds it only once it has terminated.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	public IxmenexCpeReward(Context context) {
		this.context = context;
	}

	private Map<String, String> parseResponse(String str) throws IOException, ParserConfigurationException, SAXException {
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			// All spaces are removed before parsing, so values lose their inner spaces too: a
			// RESULT_MESSAGE of "ok done" comes back as "okdone".
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(str.trim().replace(" ", "").getBytes("utf-8")));
			
			Element element = document.getDocumentElement();
			NodeList resultCodeNodes = element.getElementsByTagName("RESULT_CODE");
			NodeList resultMessageNodes = element.getElementsByTagName("RESULT_MESSAGE");

			// If either tag is absent or empty, item(0) or getFirstChild() yields null and this
			// throws; the catch reports -4000 and rethrows.
			resultMap.put("RESULT_CODE", resultCodeNodes.item(0).getFirstChild().getNodeValue());
			resultMap.put("RESULT_MESSAGE", resultMessageNodes.item(0).getFirstChild().getNodeValue());
		} catch (Exception e) {
			callback.onResult(false, StepManager.a(context), String.valueOf(-4000));
			throw e;
		}

		return resultMap;
	}

	private synchronized void runEncryption() {
		// A terminated executor cannot take tasks, so a fresh one is made; one that is shut down
		// but still running a task is left alone and the call does nothing, keeping at most one
		// flow in flight.
		if (executor.isTerminated()) {
			executor = Executors.newSingleThreadExecutor();
		}
		if (!executor.isShutdown()) {
			executor.execute(new EncryptAsyncTask().future());
			executor.shutdown();
		}
	}

	private Map<String, String> buildDeviceParams() throws PackageManager.NameNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		// Tracks which stage is running, so a failure reports that stage's label as the callback
		// message.
		String step = "";
		Map<String, String> params = new HashMap<String, String>();
		try {
			step = "CPE_DEVICE_INFOMATION_0001";
			Account[] accounts = AccountManager.get(context).getAccounts();
			// Only the first account of type com.google is used; with none, the emailAdress key is
			// simply absent.
			for (Account account: accounts) {
				if (account.type.equals("com.google")) {
					params.put("emailAdress", account.name);
					break;
				}
			}

			step = "CPE_DEVICE_INFOMATION_0002";
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("sch", packageInfo.packageName);

			step = "CPE_DEVICE_INFOMATION_0003";
			TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tManager.getDeviceId();
			// Only the Value field of the JSON returned by AESUtil.encrypt is sent, under
			// DEVICE_ID.
			JSONObject jsonDeviceId = AESUtil.encrypt(deviceId, 1, 10);
			params.put("DEVICE_ID", jsonDeviceId.getString("Value"));

			return params;
		} catch (Exception e) {
			callback.onResult(false, StepManager.a(context), step);
			throw e;
		}
	}

	public void action() {
		int curStepId = StepManager.a(context);
			
		// Case 0 falls through on purpose: StepManager.a receives 100 and then 200 before the
		// encryption starts.
		switch (curStepId) {
			case 0:
				StepManager.a(context, 100);
			case 100:
			case 200:
				StepManager.a(context, 200);
				runEncryption();
				break;
				
			case 300:
				callback.onResult(true, curStepId, String.valueOf(-20200));
				break;
				
			default:
				callback.onResult(true, curStepId, String.valueOf(-1));
		}
	}

	public void start() {
		int curStepId = StepManager.a(context);

		// Unlike action, step 0 only passes 100 to StepManager.a and reports success with code 1
		// without any request; step 100 lands in default and reports -1.
		switch (curStepId) {
		case 0:
			StepManager.a(context, 100);
			callback.onResult(true, curStepId, String.valueOf(1));
			break;

		case 200:
			runEncryption();
			break;

		case 300:
			callback.onResult(false, curStepId, String.valueOf(-20200));
			break;

		default:
			callback.onResult(false, curStepId, String.valueOf(-1));
		}
	}

	
	public void setIxmenexCpeRewardCallback(IxmenexCpeRewardCallback callback) {
		this.callback = callback;
	}

	/**
	 * PrefInfos.isTest is static, so this setting applies to every instance.
	 */
	public void setIsTest(boolean isTest) {
		PrefInfos.isTest = isTest;
	}


	private class EncryptAsyncTask extends IxmeNexBaseAsyncTask<Map<String, String>> {
		@Override
		public void onPreExecute() throws PackageManager.NameNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
			// Replaces the outer params map that both call methods post, so the reward request
			// reuses these device fields.
			params = buildDeviceParams();
		}

		@Override
		public Map<String, String> call() throws Exception {
			boolean isTest = PrefInfos.isTest;
			String url = "https://rewards.example/ad_mobile/ex_service/appexec_encrypt.php";
			HttpsURLConnecter httpUrlConnecter = new HttpsURLConnecter(new URL(url), context);

			httpUrlConnecter.a(params);
			String receivedData = httpUrlConnecter.a().toString();

			// Empty, blank or HTML-page bodies are treated as failures with code -5000, and the
			// exception stops call before parsing.
			if (receivedData.length() == 0 || receivedData.trim().equals("") || receivedData.startsWith("<!DOCTYPE html")) {
				callback.onResult(false, StepManager.a(context), String.valueOf(-5000));
				throw new Exception();
			}

			return parseResponse(receivedData);
		}

		@Override
		public void onSuccessfulResult(Map<String, String> resultMap) {
			// The first reply's RESULT_MESSAGE is added to the same map as key, so the reward
			// request sends the device fields plus this key.
			params.put("key", resultMap.get("RESULT_MESSAGE"));
			new RewardAsyncTask().execute();
		}

		@Override
		public void onUnsuccessfulResult(Map<String, String> resultMap) {
			NetworkResult result = NetworkResult.a(resultMap);
			callback.onResult(false, StepManager.a(context), String.valueOf(result.a()));
		}
	}

	private class RewardAsyncTask extends IxmeNexBaseAsyncTask<Map<String, String>> {
		@Override
		public Map<String, String> call() throws Exception {
			boolean isTest = PrefInfos.isTest;
			String url = "https://rewards.example/ad_mobile/ex_service/appexec_reward.php";
			HttpsURLConnecter httpUrlConnecter = new HttpsURLConnecter(new URL(url), context);

			httpUrlConnecter.a(params);
			String receivedData = httpUrlConnecter.a().toString();

			if (receivedData.length() == 0 || receivedData.trim().equals("") || receivedData.startsWith("<!DOCTYPE html")) {
				callback.onResult(false, StepManager.a(context), String.valueOf(-5000));
				throw new Exception();
			}

			return parseResponse(receivedData);
		}

		@Override
		public void onSuccessfulResult(Map<String, String> resultMap) {
			NetworkResult result = NetworkResult.a(resultMap);
			// On success StepManager.a receives 300; action and start answer step 300 with code
			// -20200 and no new request.
			StepManager.a(context, 300);
			callback.onResult(true, StepManager.a(context), String.valueOf(result.a()));
		}

		@Override
		public void onUnsuccessfulResult(Map<String, String> resultMap) {
			NetworkResult result = NetworkResult.a(resultMap);
			// Three result codes pass a negative step to StepManager.a, for example -10100 gives
			// -100; any other code passes nothing before the callback.
			switch (result.a()) {
			case -20200:
				StepManager.a(context, -110);
				break;

			case -10100:
				StepManager.a(context, -100);
				break;

			case -20500:
				StepManager.a(context, -200);
				break;
			}
			callback.onResult(false, StepManager.a(context), String.valueOf(result.a()));
		}
	}
}

/*
 * Runs an application update against an HTTP server: it asks which APK version and resource set
 * apply, compares them with a binary record kept on disk, plans the steps, downloads each file,
 * and then expands compressed files. Work passes through instance fields and two files in the
 * resource folder. The info file lists the expected APK and resources, and the step file records
 * how far a run got so that an interrupted run can resume. Each stage reads what the one before it
 * left behind: SetOption, CheckDownload, CreateDownloadA, CreateDownloadB, then RunDownload.
 * Static request methods post single downloads, deletes or reinstalls to a Handler on the most
 * recently constructed instance, and a background thread gunzips files queued during downloads.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.cyvilor.ApplicationProperty;
import com.cyvilor.NativeFunction;
import com.cyvilor.billing.CyvilorBillingService;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds one update session's state; most methods read or write the shared fields below rather than
 * passing values between calls.
 */
public class CyvilorUpdate {
	/**
	 * Set by every constructor call, so the static request methods always act on the last instance
	 * built and need one to exist before they are called.
	 */
	static private CyvilorUpdate Me;
	/**
	 * Lock for DecompressFileName, which the download path appends to and the decompress thread
	 * drains; the constructor assigns a new lock object.
	 */
	static private Object DecompressSync;

	/**
	 * NULL means no transfer was attempted, for example when a merged batch is only queued;
	 * CertifyApkFile and CertifyResFile treat NULL as success.
	 */
	public enum DownloadResult {
		NULL, COMPLETE, NOTFOUND, USERBREAK, HASHFAILED, UNKNOWN_ERROR
	}

	public enum ReinstallResult {
		NULL, COMPLETE, NOTFOUND, UNKNOWN_ERROR
	}

	public enum DeleteResult {
		NULL, COMPLETE, NOTFOUND, UNKNOWN_ERROR
	}

	/**
	 * Sent as the subdomain parameter and used as the prefix of APK file names, as in
	 * "<SubdomainLog>_<version>.apk".
	 */
	private String SubdomainLog;
	/**
	 * When non-empty, chosen over SubdomainForDownload as the host label in GetHomeDomain.
	 */
	private String SubdomainPhy;
	/**
	 * Starts equal to SubdomainLog and is replaced by the first field of the subjects response.
	 */
	private String SubdomainForDownload;
	private String Service;

	private String Bodydomain;
	private String ApkFolder;
	private String ResFolder;
	private long AvailableSize;

	public Activity MyActivity;
	private String SyncFolder;
	/**
	 * False when the sync marker in the private data folder is missing; existing downloads are
	 * then not trusted, and CertifyApkFile and CertifyResFile fetch again even if the size
	 * matches.
	 */
	private boolean SyncExists;

	private String MyApkPackage;
	private String MyApkVersion;
	/**
	 * The New* fields come from the subjects response in CheckDownload and are written to the info
	 * file by CreateDownloadB.
	 */
	private String NewApkVersion;
	private int NewApkSize;
	private int NewApkHash;
	private String NewSubjectName;
	private int NewResVersion;

	/**
	 * Resource names read from the previous info file, so CreateDownloadB can delete those no
	 * longer listed; null when there is nothing to compare.
	 */
	private String[] OldResNames;
	private String OldSubjectName;
	private int OldResVersion;

	/**
	 * These fields carry arguments from the static request methods to the posted runnables, which
	 * read them only when they run, so a second request made before the first runs overwrites
	 * them.
	 */
	private String DownloadInfo;
	private boolean IsApk;
	private boolean DoProgress;
	private String FileName;
	private String PkgNameSet;

	private Handler UpdateHandler;
	private Runnable FileDownloadRunnable;
	private Runnable FileDeleteRunnable;
	private Runnable ApkReinstallRunnable;

	/**
	 * A string of two-character codes decoded by ParseProcessID into the flags below; it is stored
	 * in the step file so a resumed run uses the same mode.
	 */
	public String UpdateProcessID;
	/**
	 * CD selects the CDN path in FileDownloads; SZ sends compress=2 instead of 0.
	 */
	private boolean IsUpdateProcess_CD;
	private boolean IsUpdateProcess_SZ;
	/**
	 * MP merges several files into one request until UpdateProcess_MP_Value bytes are pending.
	 */
	private boolean IsUpdateProcess_MP;
	private int UpdateProcess_MP_Value;
	/**
	 * The pending batch: names joined with "|", each size, and their sum; cleared only after a
	 * flush ends in something other than UNKNOWN_ERROR.
	 */
	private String UpdateProcess_MP_FileNames;
	private Vector<Integer> UpdateProcess_MP_FileSizes;
	private int UpdateProcess_MP_FileSizeSum;
	/**
	 * True only when the latest Certify call finished a download with COMPLETE; RunDownload saves
	 * progress only after such steps.
	 */
	private boolean UpdateProcess_IsFlushed;
	private boolean UpdateProcess_IsLastError;
	/**
	 * Starts at -9999; CheckDownload sets -3 or -4 when the server answers {closed} or {passed}.
	 */
	private int UpdateProcess_LastSendedExitCode;
	private String UpdateProcess_LastSendedExitParam;
	private boolean UpdateProcess_IsPassedSubdomain;

	/**
	 * Reads the package name and version name (each stays "" if the lookup throws), stores folders
	 * and limits, and builds the Handler and runnables used by the static requests.
	 */
	public CyvilorUpdate(Activity activity,String domain, String apkfolder, String resfolder, long availableSize) {
		CyvilorUpdate.Me = this;
		this.MyActivity = activity;
		this.MyApkPackage = "";
		try {
			MyApkPackage = MyActivity.getPackageManager().getPackageInfo(
					this.MyActivity.getPackageName(), 0).packageName;
		} catch (Exception e) {
		}

		this.MyApkVersion = "";
		try {
			MyApkVersion = MyActivity.getPackageManager().getPackageInfo(
					this.MyActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		this.NewApkVersion = "";
		this.NewApkSize = 0;
		this.NewApkHash = 0;
		this.NewSubjectName = "";
		this.NewResVersion = -1;

		this.OldResNames = null;
		this.OldSubjectName = "";
		this.OldResVersion = -1;

		NativeFunction.AddLog("CyvilorUpdate.CyvilorUpdate() MyApkPackage="
				+ this.MyApkPackage + ", MyApkVersion=" + this.MyApkVersion);

		this.Bodydomain = domain;
		this.ApkFolder = apkfolder;
		this.ResFolder = resfolder;
		this.AvailableSize = availableSize;

		// The sync marker is kept in the app's private data folder, apart from the download
		// folders, so the two markers can disagree, and CheckDownload uses that.
		this.SyncFolder = activity.getApplicationInfo().dataDir + "/";
		this.SyncExists = true;

		// The Handler is bound to the constructing thread's Looper, so posted runnables run on
		// that thread.
		this.UpdateHandler = new Handler();
		this.FileDownloadRunnable = new Runnable() {
			@Override
			public void run() {
				String _subjectname = "";
				// DownloadInfo starts with its own delimiter and has three delimited fields;
				// "|base|ui__a.png|1200|" gives subject "base", file "ui__a.png" and size 1200. A
				// field without a closing delimiter throws StringIndexOutOfBoundsException.
				char Division = DownloadInfo.charAt(0);
				int i = 0;
				for (;;) {
					if (DownloadInfo.charAt(++i) == Division)
						break;
					_subjectname += DownloadInfo.charAt(i);
				}
				String _filename = "";
				for (;;) {
					if (DownloadInfo.charAt(++i) == Division)
						break;
					_filename += DownloadInfo.charAt(i);
				}
				String _filesize = "";
				for (;;) {
					if (DownloadInfo.charAt(++i) == Division)
						break;
					_filesize += DownloadInfo.charAt(i);
				}
				// A hash of -1 turns off the MD5 check in FileDownloads.
				FileDownload(_subjectname, _filename,
						Integer.parseInt(_filesize), -1, IsApk, DoProgress);
			}
		};
		this.FileDeleteRunnable = new Runnable() {
			@Override
			public void run() {
				FileDelete(FileName, IsApk);
			}
		};
		this.ApkReinstallRunnable = new Runnable() {
			@Override
			public void run() {
				ApkReinstall(PkgNameSet);
			}
		};

		this.UpdateProcessID = "";
		this.IsUpdateProcess_CD = false;
		this.IsUpdateProcess_SZ = false;
		this.IsUpdateProcess_MP = false;
		this.UpdateProcess_MP_Value = 0;
		this.UpdateProcess_MP_FileNames = "";
		this.UpdateProcess_MP_FileSizes = new Vector<Integer>();
		this.UpdateProcess_MP_FileSizeSum = 0;
		this.UpdateProcess_IsFlushed = false;
		this.UpdateProcess_IsLastError = false;
		this.UpdateProcess_LastSendedExitCode = -9999;
		this.UpdateProcess_LastSendedExitParam = "";
		this.UpdateProcess_IsPassedSubdomain = false;
		this.DoSleep = false;
		this.DoBreak = false;

		// The 512 KB buffer is shared by GetResponseStrings and FileDownloads, and a text response
		// must fit in it.
		this.RecvBuffer = new byte[512 * 1024];

		this.ResArray = null;
		this.ResCount = -1;
		this.ResSize = -1;
		this.NeedZIPDown = false;
		this.ZIPDownProcess = false;
		this.ZIPDownPercent = -1;

		this.DoBreakThread = false;
		this.DecompressThread = null;
		// Assigns the static lock from an instance context, so a later instance replaces the lock
		// used by an earlier one's thread.
		this.DecompressSync = new Object();
		this.DecompressFileName = new Vector<String>();
	}

	/**
	 * Splits "log|phy" into its parts: "main|edge" gives SubdomainLog "main" and SubdomainPhy
	 * "edge", while "main" alone leaves SubdomainPhy empty.
	 */
	public void SetOption(String subdomain, String service) {
		String[] Subdomains = ParseDivisionString("|" + subdomain + "|");
		this.SubdomainLog = Subdomains[0];
		this.SubdomainPhy = 1 < Subdomains.length ? Subdomains[1] : "";
		this.SubdomainForDownload = Subdomains[0];
		this.Service = service;
	}

	public int GetResCount() {
		return this.ResCount;
	}

	public int GetResSize() {
		return this.ResSize;
	}

	public long GetAvailableSize() {
		return this.AvailableSize;
	}

	public boolean IsLastError() {
		return this.UpdateProcess_IsLastError;
	}

	public int LastSendedExitCode() {
		return this.UpdateProcess_LastSendedExitCode;
	}

	public String LastSendedExitParam() {
		return this.UpdateProcess_LastSendedExitParam;
	}

	/**
	 * With SubdomainPhy empty and SubdomainForDownload "main", the result is "main." followed by
	 * Bodydomain; all request URLs are built on this host.
	 */
	public String GetHomeDomain() {
		return (0 < this.SubdomainPhy.length() ? this.SubdomainPhy
				: this.SubdomainForDownload)
				+ "." + this.Bodydomain;
	}

	public String GetSubjectName() {
		return 0 < this.NewSubjectName.length() ? this.NewSubjectName : "base";
	}

	public boolean IsNeedZIPDown() {
		return this.NeedZIPDown;
	}

	/**
	 * ZIPDownPercent stays -1 until RunDownload begins extracting zip archives.
	 */
	public boolean IsRunUnzip() {
		return 0 <= ZIPDownPercent;
	}

	/**
	 * True when no zip extraction is planned or extraction has reached 100 percent.
	 */
	public boolean IsZipDone() {
		return (!this.ZIPDownProcess || this.ZIPDownPercent == 100);
	}

	public int UnzipPercent() {
		return IsRunUnzip() ? ZIPDownPercent : 0;
	}

	/**
	 * The .boot marker sits in the APK folder; its absence means this package has not yet written
	 * to that folder.
	 */
	public boolean IsFirstWriteSD() {
		File bootfile = new File(this.ApkFolder + this.MyApkPackage + ".boot");
		return !bootfile.exists();
	}

	public void DoDisableFirstWriteSD() {
		this.WriteNullFile(this.ApkFolder + this.MyApkPackage + ".boot");
	}

	public void DoEnableFirstWriteSD() {
		File bootfile = new File(this.ApkFolder + this.MyApkPackage + ".boot");
		if (bootfile.exists())
			bootfile.delete();
	}

	public boolean IsFirstRun() {
		File syncfile = new File(this.SyncFolder + "cyvilor_update.sync");
		return !syncfile.exists();
	}

	public void DoDisableFirstRun() {
		this.WriteNullFile(this.SyncFolder + "cyvilor_update.sync");
	}

	/**
	 * Returns false when nothing needs downloading, when the info file cannot be read, or when an
	 * exit code was set by {closed} or {passed}. Returns true to go on either to download or to
	 * report an error, so callers must also check IsLastError.
	 */
	public boolean CheckDownload() {

		File folder = new File(this.ApkFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		folder = new File(this.ResFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// A fresh download folder gets both markers at once, which makes SyncExists true; only a
		// folder with a boot marker but no sync marker ends up untrusted.
		if (IsFirstWriteSD()) {
			DoDisableFirstWriteSD();
			DoDisableFirstRun();
		}

		// Check if sync file exists
		this.SyncExists = !IsFirstRun();

		CyvilorUpdateView.SetLauncherVersion(this.MyApkVersion);

		NativeFunction.AddLog("CyvilorUpdate.CheckDownload() Checking cyvilor_update.step");
		String stepname = this.ResFolder + "cyvilor_update.step";
		File step = new File(stepname);
		// A step file means an earlier run stopped partway through; it is resumed only if the sync
		// marker exists, otherwise it is dropped and the plan is rebuilt.
		if (step.exists()) {
			if (this.SyncExists) {
				return true;
			}
			step.delete();
		}

		NativeFunction.AddLog("CyvilorUpdate.CheckDownload() Entered");
		// Loops again only after a {passed} answer has switched the subdomain and service.
		for (;;) {
			String urlheader = "http://" + GetHomeDomain() + "/update/";
			// The fields are: [0] download subdomain, [1] "version<size:hash>", [2] subject count,
			// [3] "subject<resversion>", and an optional process ID after the subjects.
			String InfoArray[] = GetResponseStringsWithRetry(urlheader
					+ "get_subjects.aspx?subdomain=" + this.SubdomainLog
					+ "&service=" + this.Service + "&dovalidtest=1");
			if (InfoArray == null || InfoArray.length == 0
					|| InfoArray[0].length() == 0) {// Connect
				NativeFunction
						.AddLog("CyvilorUpdate.CheckDownload() Error(InfoArray == null)");
				this.UpdateProcess_IsLastError = true;
				break;
			}

			// A first field without '{' is the normal file list; "{closed}" and "{passed}" are
			// control answers handled below.
			if (InfoArray[0].charAt(0) != '{') {// New File List
				if (InfoArray.length < 4) {
					NativeFunction
							.AddLog("CyvilorUpdate.CheckDownload() Error(InfoArray.length < 4)");
					this.UpdateProcess_IsLastError = true;
					break;
				}

				this.SubdomainForDownload = InfoArray[0];
				this.NewApkVersion = ParseUnitName(InfoArray[1]);
				// From "1.2<5000:77>" this reads version "1.2", size 5000 and hash 77; a malformed
				// field throws out of CheckDownload, since these lines are outside the try.
				this.NewApkSize = Integer.valueOf(ParseUnitParam(InfoArray[1],
						0));
				this.NewApkHash = Integer.valueOf(ParseUnitParam(InfoArray[1],
						1));

				this.NewSubjectName = ParseUnitName(InfoArray[3]);
				this.NewResVersion = Integer.valueOf(ParseUnitParam(
						InfoArray[3], 0));

				String apkfilename = this.SubdomainLog + "_"
						+ this.NewApkVersion + ".apk";
				String apkfilepath = this.ApkFolder + apkfilename;
				File apkfile = new File(apkfilepath);
				// An APK file with the new version's name and exactly NewApkSize bytes counts as
				// already downloaded.
				boolean IsExistNewApk = (apkfile.exists() && this.NewApkSize == apkfile
						.length());

				CyvilorUpdateView.SetLauncherVersion((0 == this.MyApkVersion
						.compareTo(this.NewApkVersion) && !this.UpdateProcess_IsPassedSubdomain) ? this.MyApkVersion
						: this.MyApkVersion
								+ " to "
								+ this.NewApkVersion
								+ (this.UpdateProcess_IsPassedSubdomain ? "(Passed)"
										: ""));

				// Process
				int SubjectLength = Integer.valueOf(InfoArray[2]);
				// With one subject, index 4 holds the process ID if the response has it.
				if (SubjectLength + 3 < InfoArray.length) {
					ParseProcessID(InfoArray[SubjectLength + 3]);
				}

				this.OldSubjectName = "";
				this.OldResVersion = -1;
				if (0 < InfoArray.length) {
					if (this.SyncExists) {
						String resname = this.ResFolder + "cyvilor_update.info";
						File file = new File(resname);
						if (file.exists()) {
							try {
								FileInputStream input = new FileInputStream(
										file);
								// The info file layout is: int 0, APK version string, APK size,
								// APK hash, subject string, resource version, count, and then
								// name, size and hash for each resource. The skips pass the header
								// int, the version string and the two ints.
								input.skip(4);
								input.skip(ReadIntegerField(input));
								input.skip(4);
								input.skip(4);

								this.OldSubjectName = ReadStringField(input);
								this.OldResVersion = ReadIntegerField(input);
								// Replanning is needed when the APK must change and is not already
								// on disk, or when the subject or resource version differs;
								// otherwise the local copy is current and false is returned.
								if ((0 != this.MyApkVersion
										.compareTo(this.NewApkVersion) || this.UpdateProcess_IsPassedSubdomain)
										&& !IsExistNewApk
										|| 0 != this.OldSubjectName
												.compareTo(this.NewSubjectName)
										|| this.OldResVersion != this.NewResVersion) {
									// Keeps the old names so CreateDownloadB can delete the stale
									// ones.
									int ResCount = ReadIntegerField(input);
									this.OldResNames = new String[ResCount];
									for (int i = 0; i < ResCount; ++i) {
										this.OldResNames[i] = ReadStringField(input);
										input.skip(4);
										input.skip(4);
									}
									input.close();
								} else {
									input.close();
									return false;
								}
							} catch (Exception e) {
								NativeFunction
										.AddLog("CyvilorUpdate.CheckDownload() Exception="
												+ e.getMessage());
								return false;
							}
						} else {
							// Without an info file, local resources are not trusted and the
							// listing is requested in zip form.
							this.SyncExists = false;
							this.NeedZIPDown = true;
						}
					} else {
						this.NeedZIPDown = true;
					}
				} else {
					NativeFunction
							.AddLog("CyvilorUpdate.CheckDownload() Error(InfoArray.length : 0)");
					this.UpdateProcess_IsLastError = true;
				}
				return true;
			} else if (InfoArray[0].startsWith("{closed}")) {
				// InfoArray[1] is a package name; if it is installed, that name becomes the exit
				// parameter with code -4, otherwise InfoArray[2] is used with code -3.
				if (NativeFunction.IsApkInstalled(InfoArray[1])) {
					this.UpdateProcess_LastSendedExitCode = -4;
					this.UpdateProcess_LastSendedExitParam = InfoArray[1];
					return false;
				} else {
					this.UpdateProcess_LastSendedExitCode = -3;
					this.UpdateProcess_LastSendedExitParam = InfoArray[2];
					return false;
				}
			} else if (InfoArray[0].startsWith("{passed}")) {
				if (NativeFunction.IsApkInstalled(InfoArray[1])) {
					this.UpdateProcess_LastSendedExitCode = -4;
					this.UpdateProcess_LastSendedExitParam = InfoArray[1];
					return false;
				} else {
					// Takes the subdomain and service from the answer and asks again, so the
					// launcher label later adds "(Passed)" and the APK is treated as needing
					// install.
					this.UpdateProcess_IsPassedSubdomain = true;
					String[] Subdomains = ParseDivisionString("|" + InfoArray[2]
							+ "|");
					this.SubdomainLog = Subdomains[0];
					this.SubdomainPhy = 1 < Subdomains.length ? Subdomains[1]
							: "";
					this.SubdomainForDownload = Subdomains[0];
					this.Service = InfoArray[3];
					NativeFunction
							.AddLog("CyvilorUpdate.CheckDownload() Recall");
					continue;
				}
			}
			NativeFunction
					.AddLog("CyvilorUpdate.CheckDownload() Error(Unknown Symbol : "
							+ InfoArray[0] + ")");
			this.UpdateProcess_IsLastError = true;
			break;
		}
		return true;
	}

	/**
	 * ResArray is the res_listing response: [0] is a count or "zip<count>", and [1..count] are
	 * "name<size:hashflag:hash>".
	 */
	private String[] ResArray;
	private int ResCount;
	private int ResSize;
	private boolean NeedZIPDown;
	private boolean ZIPDownProcess;
	private int ZIPDownPercent;

	/**
	 * Either restores the counts from an existing step file or fetches the resource listing;
	 * returns true only when a listing was fetched.
	 */
	public boolean CreateDownloadA() {
		NativeFunction
				.AddLog("CyvilorUpdate.CreateDownloadA() Checking cyvilor_update.step");
		String stepname = this.ResFolder + "cyvilor_update.step";
		File step = new File(stepname);
		if (step.exists()) {
			try {
				FileInputStream inputstep = new FileInputStream(step);
				this.ZIPDownProcess = (ReadIntegerField(inputstep) == 1);

				inputstep.skip(4);

				// On resume the step total and byte total from the step file go into ResCount and
				// ResSize.
				this.ResCount = ReadIntegerField(inputstep);
				this.ResSize = ReadIntegerField(inputstep);
				inputstep.close();
			} catch (Exception e) {
				NativeFunction
						.AddLog("CyvilorUpdate.CreateDownloadA() Exception="
								+ e.getMessage());
				this.UpdateProcess_IsLastError = true;
				this.ResCount = -1;
				this.ResSize = -1;
				return false;
			}
		} else {
			NativeFunction
					.AddLog("CyvilorUpdate.CreateDownloadA() Entered");
			String urlheader = "http://" + GetHomeDomain() + "/update/";
			this.ResArray = GetResponseStringsWithRetry(urlheader
					+ "res_listing.aspx?subject=" + this.NewSubjectName
					+ "&version=" + this.NewResVersion + "&iszip="
					+ (this.NeedZIPDown ? 1 : 0));
			if (this.ResArray != null) {
				String LengthInfo = ParseUnitName(this.ResArray[0]);
				// "zip<N>" means the N resources arrive as zip archives, which RunDownload
				// extracts at the end.
				if (0 == LengthInfo.compareTo("zip")) {
					this.ZIPDownProcess = true;
					this.ResCount = Integer.valueOf(ParseUnitParam(
							this.ResArray[0], 0));
				} else {
					this.ResCount = Integer.valueOf(LengthInfo);
				}

				// The total includes the APK size even when the APK is unchanged, because
				// RunDownload still shows the APK step as skipped progress; an APK of 5000 bytes
				// plus files of 200 and 300 bytes gives 5500.
				int RSize = this.NewApkSize;
				for (int i = 0; i < this.ResCount; ++i)
					RSize += Integer
							.valueOf(ParseUnitParam(this.ResArray[1 + i], 0));
				this.ResSize = RSize;
				NativeFunction
						.AddLog("CyvilorUpdate.CreateDownloadA() Ended");
				return true;
			} else {
				NativeFunction
						.AddLog("CyvilorUpdate.CreateDownloadA() Error(ResArray == null)");
				this.UpdateProcess_IsLastError = true;
			}
		}
		return false;
	}

	/**
	 * Relies on ResArray from a fresh listing fetched by CreateDownloadA. It deletes stale
	 * resources, writes the sync marker, writes a step file and rewrites the info file, then
	 * releases ResArray.
	 */
	public void CreateDownloadB() {
		NativeFunction
				.AddLog("CyvilorUpdate.CreateDownloadB() Checking cyvilor_update.step");

		// Delete old resource files that are no longer listed
		if (OldResNames != null) {
			CyvilorUpdateView.ResetProgress("Ver." + this.OldResVersion, 0,
					this.OldResNames.length);

			String[] CompareArray = new String[this.ResCount];
			for (int j = 0; j < this.ResCount; ++j)
				CompareArray[j] = ParseUnitName(ResArray[j + 1]);

			for (int i = 0; i < this.OldResNames.length; ++i) {
				// Check If Exist
				String FileName = ParseFileName(CertifyResPath(OldResNames[i]));
				CyvilorUpdateView.RunProgress(0, 0, FileName, true, false);
				boolean IsAlive = false;
				// A resource survives only if the subject is unchanged and its name is still
				// listed, so a subject change removes every old file.
				if (0 == this.NewSubjectName.compareTo(this.OldSubjectName)) {
					for (int j = 0; j < this.ResCount && !IsAlive; ++j) {
						if (0 == this.OldResNames[i].compareTo(CompareArray[j])) {
							IsAlive = true;
						}
					}
				}
				if (!IsAlive) {
					CyvilorUpdateView.RunProgress(1, 0, FileName, false, false);
					String delname = this.ResFolder + this.OldResNames[i];
					// CertifyResPath maps the stored name to the same on-disk path that the
					// download used.
					File del = new File(CertifyResPath(delname));
					if (del.exists()) {
						del.delete();
						NativeFunction
								.AddLog("CyvilorUpdate.CreateDownloadB() DeletedFile="
										+ delname);
					}
				}
			}
		}

		DoDisableFirstRun();

		// Step 0 is the APK, so the total is ResCount + 1; the run starts at step 1, skipping the
		// APK, when the version is unchanged and no {passed} switch happened.
		WriteStepFile(0 == this.MyApkVersion.compareTo(this.NewApkVersion)
				&& !this.UpdateProcess_IsPassedSubdomain ? 1 : 0,
				this.ResCount + 1, this.ResSize);

		String resname = this.ResFolder + "cyvilor_update.info";
		File file = new File(resname);
		try {
			FileOutputStream output = new FileOutputStream(file);
			WriteIntegerField(output, 0);
			WriteStringField(output, this.NewApkVersion);
			WriteIntegerField(output, this.NewApkSize);
			WriteIntegerField(output, this.NewApkHash);
			WriteStringField(output, this.NewSubjectName);
			WriteIntegerField(output, this.NewResVersion);
			WriteIntegerField(output, this.ResCount);
			for (int i = 0; i < this.ResCount; ++i) {
				WriteStringField(output, ParseUnitName(this.ResArray[1 + i]));
				WriteIntegerField(output,
						Integer.valueOf(ParseUnitParam(this.ResArray[1 + i], 0)));
				// With hash flag 1, the stored value is String.hashCode of the third parameter,
				// which FileDownloads compares with the hashCode of the "md5=" hex string it
				// builds; otherwise -1 turns the check off.
				if (Integer.valueOf(ParseUnitParam(this.ResArray[1 + i], 1)) == 1) {
					WriteIntegerField(output, ParseUnitParam(ResArray[1 + i], 2)
							.hashCode());
				} else {
					WriteIntegerField(output, -1);
				}
			}
			output.close();
		} catch (Exception e) {
			NativeFunction
					.AddLog("CyvilorUpdate.CreateDownloadB() Exception="
							+ e.getMessage());
		}
		this.ResArray = null;
		NativeFunction
				.AddLog("CyvilorUpdate.CreateDownloadB() Ended");
	}

	public boolean DoSleep;
	/**
	 * Polled between steps and inside each read loop; when set, the current file ends with
	 * USERBREAK and RunDownload saves its position.
	 */
	public boolean DoBreak;
	private byte[] RecvBuffer;

	/**
	 * Resumes from the step file, replays finished steps as skipped progress, downloads the rest,
	 * saves its position, waits for gunzipping, extracts zips, and deletes the step file only when
	 * everything succeeds.
	 */
	public void RunDownload() {
		NativeFunction.AddLog("CyvilorUpdate.RunDownload() Entered");

		NativeFunction
				.AddLog("CyvilorUpdate.RunDownload() Opening step file...");
		String stepname = this.ResFolder + "cyvilor_update.step";
		File step = new File(stepname);
		int curstep;
		int allstep;
		int allprogresssize;
		try {
			FileInputStream inputstep = new FileInputStream(step);
			inputstep.skip(4);
			curstep = ReadIntegerField(inputstep);
			allstep = ReadIntegerField(inputstep);
			NativeFunction
					.AddLog("CyvilorUpdate.RunDownload() curstep=" + curstep
							+ ", allstep=" + allstep);
			allprogresssize = ReadIntegerField(inputstep);

			// Restores the CD, SZ and MP flags used when the step file was written.
			ParseProcessID(ReadStringField(inputstep));
			inputstep.close();
		} catch (Exception e) {
			NativeFunction
					.AddLog("CyvilorUpdate.RunDownload() Exception1="
							+ e.getMessage());
			this.UpdateProcess_IsLastError = true;
			return;
		}
		NativeFunction
				.AddLog("CyvilorUpdate.RunDownload() Opening info file...");
		String resname = this.ResFolder + "cyvilor_update.info";
		File file = new File(resname);
		// ResList[i - 1] holds the resource name of step i, because step 0 is the APK record.
		String[] ResList = new String[allstep - 1];
		try {
			FileInputStream input = new FileInputStream(file);
			input.skip(4);

			int i;
			String SubjectName = "";
			// Steps before curstep are read only to advance through the info file and draw their
			// progress as "SKIP"; no network is used.
			for (i = 0; i < curstep; ++i) {
				if (0 == i) {
					String ApkVersion = ReadStringField(input);
					int ApkSize = ReadIntegerField(input);
					input.skip(4);
					SubjectName = ReadStringField(input);
					int ResVersion = ReadIntegerField(input);
					input.skip(4);
					CyvilorUpdateView
							.SetLauncherVersion(0 == this.MyApkVersion
									.compareTo(ApkVersion)
									&& !this.UpdateProcess_IsPassedSubdomain ? this.MyApkVersion
									: this.MyApkVersion
											+ " to "
											+ ApkVersion
											+ (this.UpdateProcess_IsPassedSubdomain ? "(Passed)"
													: ""));
					CyvilorUpdateView.ResetProgress("Ver." + ResVersion,
							allprogresssize, allstep);
					CyvilorUpdateView.RunProgress(0, ApkSize, "SKIP", true,
							false);
					CyvilorUpdateView.RunProgress(ApkSize, ApkSize, "SKIP",
							false, false);
				} else {
					ResList[i - 1] = ReadStringField(input);
					int RSize = ReadIntegerField(input);
					input.skip(4);
					CyvilorUpdateView.RunProgress(0, RSize, "SKIP", true, false);
					CyvilorUpdateView.RunProgress(RSize, RSize, "SKIP", false,
							false);
				}
			}
			// The last step known to be on disk; starting at curstep - 1 means a break before any
			// flush resumes at curstep.
			int Flushedi = curstep - 1;
			long StepFileTime = System.currentTimeMillis();

			for (i = curstep; i < allstep; ++i) {
				NativeFunction.AddLog("CyvilorUpdate.RunDownload() Processing["
						+ (1 + i) + "/" + allstep + "]");
				if (0 == i) {
					String ApkVersion = ReadStringField(input);
					int ApkSize = ReadIntegerField(input);
					int ApkHash = ReadIntegerField(input);
					SubjectName = ReadStringField(input);
					int ResVersion = ReadIntegerField(input);
					input.skip(4);
					CyvilorUpdateView
							.SetLauncherVersion(0 == this.MyApkVersion
									.compareTo(ApkVersion)
									&& !this.UpdateProcess_IsPassedSubdomain ? this.MyApkVersion
									: this.MyApkVersion
											+ " to "
											+ ApkVersion
											+ (this.UpdateProcess_IsPassedSubdomain ? "(Passed)"
													: ""));
					CyvilorUpdateView.ResetProgress("Ver." + ResVersion,
							allprogresssize, allstep);
					CertifyApkFile(ApkVersion, ApkSize, ApkHash, true);
				} else {
					ResList[i - 1] = ReadStringField(input);
					int RSize = ReadIntegerField(input);
					int RHash = ReadIntegerField(input);
					// The final step forces any pending merged batch to be flushed.
					CertifyResFile(SubjectName, ResList[i - 1], RSize, RHash,
							true, (i == allstep - 1));
				}

				if (this.UpdateProcess_IsLastError || this.DoBreak) {
					NativeFunction
							.AddLog("CyvilorUpdate.RunDownload() Processing Break("
									+ this.UpdateProcess_IsLastError
									+ ", "
									+ this.DoBreak + ")");
					break;
				}

				// The step file is rewritten at most every 5 seconds after completed steps; steps
				// completed since the last write are redone after a crash. Completing step 7 more
				// than 5 s after the last write stores curstep 8.
				if (this.UpdateProcess_IsFlushed) {
					Flushedi = i;
					long NextStepFileTime = System.currentTimeMillis();
					if (5000L + StepFileTime < NextStepFileTime) {// 5sec
						StepFileTime = NextStepFileTime;
						WriteStepFile(1 + Flushedi, allstep, allprogresssize);
					}
				}
			}
			input.close();

			// On error or break the position is saved at once, whatever the 5 second timer says.
			if (this.UpdateProcess_IsLastError || this.DoBreak) {
				if (this.UpdateProcess_IsLastError) {
					CyvilorUpdateView.ErrorProgress(Messages
							.getString("CyvilorUpdate.FailConnect"));
				}
				WriteStepFile(1 + Flushedi, allstep, allprogresssize);
				return;
			}

		} catch (Exception e) {
			NativeFunction
					.AddLog("CyvilorUpdate.RunDownload() Exception2="
							+ e.getMessage());
			this.UpdateProcess_IsLastError = true;
			return;
		}

		// Tells the decompress thread to exit once its queue is empty, and joins it so that all
		// gunzipped files exist before the zip step.
		this.DoBreakThread = true;
		if (this.DecompressThread != null && this.DecompressThread.isAlive()) {
			try {
				this.DecompressThread.join();
			} catch (Exception e) {
			}
		}
		this.DecompressThread = null;
		this.DoBreakThread = false;
		if (this.DecompressFailed) {// Files after it were never decompressed: check them all again
			this.UpdateProcess_IsLastError = true;
			WriteStepFile(1, allstep, allprogresssize);
			return;
		}
		// Each resource file under its own name, already gunzipped if it arrived with the .zip
		// suffix, is opened as a zip archive; after the second of three files the percent is 200 /
		// 3 = 66.
		if (this.ZIPDownProcess) {
			this.ZIPDownPercent = 0;
			for (int i = 0; i < ResList.length; ++i) {
				try {
					String zname = CertifyResPath(this.ResFolder + ResList[i]);
					File zfile = new File(zname);
					if (zfile.exists()) {
						ZipInputStream zin = new ZipInputStream(
								new FileInputStream(zfile));
						for (;;) {
							ZipEntry zent = zin.getNextEntry();
							if (zent == null)
								break;
							String rname = CertifyResPath(this.ResFolder
									+ zent.getName());
							// An entry whose canonical path is outside ResFolder aborts
							// extraction, and the exception marks a connection-style error.
							if (!new File(rname).getCanonicalPath().startsWith(
									new File(this.ResFolder).getCanonicalPath() + File.separator))
								throw new Exception("Entry outside " + this.ResFolder + ": " + zent.getName());
							FileOutputStream out = new FileOutputStream(rname);
							byte[] buffer = new byte[1024];
							for (;;) {
								int length = zin.read(buffer);
								if (length <= 0)
									break;
								out.write(buffer, 0, length);
							}
							out.close();
						}
						zin.close();
						// The archive is deleted once all its entries are written, so on a rerun
						// the exists check skips it.
						zfile.delete();
					}
				} catch (Exception e) {
					NativeFunction
							.AddLog("CyvilorUpdate.RunDownload() Exception3(zip)="
									+ e.getMessage());
					this.UpdateProcess_IsLastError = true;
					return;
				}
				this.ZIPDownPercent = ((i + 1) * 100) / ResList.length;
			}
			this.ZIPDownPercent = 100;
		}

		// Removing the step file marks the run complete, so the next CheckDownload does not resume
		// it.
		step.delete();
		NativeFunction.AddLog("CyvilorUpdate.RunDownload() Ended");
	}

	/**
	 * Writes four zero bytes; the marker files are checked only for existence.
	 */
	public void WriteNullFile(String filename) {
		File one_file = new File(filename);
		try {
			FileOutputStream one_output = new FileOutputStream(one_file);
			WriteIntegerField(one_output, 0);
			one_output.close();
		} catch (Exception e) {
			NativeFunction
					.AddLog("CyvilorUpdate.SaveNullFile() Exception="
							+ e.getMessage());
		}
	}

	/**
	 * The step file layout is: zip flag, current step, total steps, total bytes, and process ID
	 * string; RunDownload and CreateDownloadA read it in this order.
	 */
	public void WriteStepFile(int CurStep, int AllStep, int AllSize) {
		NativeFunction
				.AddLog("CyvilorUpdate.WriteStepFile() Entered");
		String stepname = this.ResFolder + "cyvilor_update.step";
		File step = new File(stepname);
		try {

			FileOutputStream outputstep = new FileOutputStream(step);
			WriteIntegerField(outputstep, this.ZIPDownProcess ? 1 : 0);
			WriteIntegerField(outputstep, CurStep);
			WriteIntegerField(outputstep, AllStep);
			WriteIntegerField(outputstep, AllSize);
			WriteStringField(outputstep, this.UpdateProcessID);
			outputstep.close();
		} catch (Exception e) {
			NativeFunction
					.AddLog("CyvilorUpdate.WriteStepFile() Exception="
							+ e.getMessage());
			return;
		}
		NativeFunction.AddLog("CyvilorUpdate.WriteStepFile() Ended");
	}

	/**
	 * The length prefix counts bytes in the platform default charset, which ReadStringField also
	 * uses to decode.
	 */
	public void WriteStringField(FileOutputStream output, String src) {
		try {
			int length = src.getBytes().length;
			WriteIntegerField(output, length);
			output.write(src.getBytes(), 0, length);
		} catch (Exception e) {
		}
	}

	/**
	 * Little-endian: 0x01020304 is written as bytes 04 03 02 01.
	 */
	public void WriteIntegerField(FileOutputStream output, int src) {
		int b;
		b = src & 0xff;
		try {
			output.write(b);
			b = (src >> 8) & 0xff;
			output.write(b);
			b = (src >> 16) & 0xff;
			output.write(b);
			b = (src >> 24) & 0xff;
			output.write(b);
		} catch (Exception e) {
		}
	}

	/**
	 * Any failure, such as a negative length, leaves the result as "".
	 */
	public String ReadStringField(FileInputStream input) {
		String Result = "";
		try {
			int Length = ReadIntegerField(input);
			byte[] Bytes = new byte[Length];
			input.read(Bytes, 0, Length);
			Result = new String(Bytes, 0, Length);
		} catch (Exception e) {
		}
		return Result;
	}

	/**
	 * At end of file each read returns -1, and masking turns that into 0xFF, so four missing bytes
	 * give -1.
	 */
	public int ReadIntegerField(FileInputStream input) {
		int Result = 0;
		try {
			int Byte1 = input.read();
			int Byte2 = input.read();
			int Byte3 = input.read();
			int Byte4 = input.read();
			Result = (Byte1 & 0xFF) | (Byte2 & 0xFF) << 8 | (Byte3 & 0xFF) << 16
					| (Byte4 & 0xFF) << 24;
		} catch (Exception e) {
		}
		return Result;
	}

	/**
	 * "a.dat<120:1:h>" gives "a.dat"; a string without '<' is returned whole.
	 */
	public String ParseUnitName(String unit) {
		int i = 0;
		while (i < unit.length() && unit.charAt(i) != '<') {
			++i;
		}
		return unit.substring(0, i);
	}

	/**
	 * Counts ':' after '<' to reach field num: on "a.dat<120:1:h>", num 0 gives "120", 1 gives "1"
	 * and 2 gives "h". A missing '<' or too few fields throws StringIndexOutOfBoundsException.
	 */
	public String ParseUnitParam(String unit, int num) {
		int i = 0;
		for (;;) {
			if (unit.charAt(i++) == '<')
				break;
		}
		for (int j = 0; j < num;) {
			if (unit.charAt(i++) == ':')
				++j;
		}
		int begini = i;
		while (unit.charAt(i) != ':' && unit.charAt(i) != '>') {
			++i;
		}
		return unit.substring(begini, i);
	}

	/**
	 * Returns the text after the last '/': "ui/a/b.png" gives "b.png".
	 */
	public String ParseFileName(String path) {
		int i = 0;
		int begini = i;
		while (i < path.length()) {
			if (path.charAt(i++) == '/')
				begini = i;
		}
		return path.substring(begini, path.length());
	}

	/**
	 * The first character is the delimiter and must be '|' or '/', otherwise null is returned.
	 * "|a|b|" gives ["a","b"], "|a|b" gives ["a"], and an empty string throws.
	 */
	public String[] ParseDivisionString(String unit) {
		String[] ResultArray;
		char Division = unit.charAt(0);
		if (Division == '|' || Division == '/') {
			int count = 0;
			for (int j = 1; j < unit.length(); ++j) {
				if (unit.charAt(j) == Division) {
					++count;
				}
			}
			ResultArray = new String[count];
			for (int i = 0, j = 0; j < count; ++j) {
				int begini = i + 1;
				for (;;) {
					if (unit.charAt(++i) == Division)
						break;
				}
				ResultArray[j] = unit.substring(begini, i);
			}
		} else {
			ResultArray = null;
		}
		return ResultArray;
	}

	/**
	 * Reads the ID two characters at a time, and a trailing odd character is ignored. "PB" clears
	 * every flag, while "CD", "SZ" and "Mn" only set them. "PBCDM4" gives the CDN on and a 4 MiB
	 * (4194304 byte) merge threshold, and "M0" means 10 MiB.
	 */
	public void ParseProcessID(String processid) {
		this.UpdateProcessID = processid;
		for (int i = 1; i < this.UpdateProcessID.length(); i += 2) {
			String SubID = UpdateProcessID.substring(i - 1, i + 1);
			if (0 == SubID.compareTo("PB")) {
				IsUpdateProcess_CD = false;
				IsUpdateProcess_SZ = false;
				IsUpdateProcess_MP = false;
				UpdateProcess_MP_Value = 0;
			} else if (0 == SubID.compareTo("CD")) {
				IsUpdateProcess_CD = true;
			} else if (0 == SubID.compareTo("SZ")) {
				IsUpdateProcess_SZ = true;
			} else if ('M' == SubID.charAt(0)
					&& ('0' <= SubID.charAt(1) && SubID.charAt(1) <= '9')) {
				IsUpdateProcess_MP = true;
				UpdateProcess_MP_Value = (((SubID.charAt(1) - '0' + 9) % 10) + 1)// 1->1,...,9->9,0->10
						* 1024 * 1024;
			}
		}
	}

	/**
	 * Makes at most six attempts, sleeping 6, 12, 20, 20 and 20 seconds between them (the doubled
	 * delay is capped at 20 s); it returns null after the sixth failure.
	 */
	public String[] GetResponseStringsWithRetry(String urlstring) {
		for (int RetryCount = 1, RetrySleep = (3 * 1000);; ++RetryCount) {
			String[] Result = GetResponseStrings(urlstring);
			if (Result != null) {
				CyvilorUpdateView.ErrorProgress("");
				return Result;
			} else if (5 < RetryCount) {
				CyvilorUpdateView.ErrorProgress(Messages
						.getString("CyvilorUpdate.FailConnect"));
				return Result;
			} else {
				CyvilorUpdateView.ErrorProgress(Messages
						.getString("CyvilorUpdate.RetryConnect")
						+ RetryCount
						+ ")");
				RetrySleep = Math.min(2 * RetrySleep, 20 * 1000);
				try {
					Thread.sleep(RetrySleep);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads the whole body into RecvBuffer and keeps only the text before the first CR, LF or NUL.
	 * A body without one leaves "", which makes ParseDivisionString throw, so null is returned.
	 */
	public String[] GetResponseStrings(String urlstring) {
		NativeFunction.AddLog("CyvilorUpdate.GetResponseStrings() Entered(" + urlstring +")");
		try {
			URL url = new URL(urlstring);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.setDoOutput(true);
			CyvilorUpdateView.ResetTimeOut(http);
			http.connect();
			InputStream input = http.getInputStream();
			int sumlen = 0;
			CyvilorUpdateView.ResetTimeOut(http);
			for (;;) {
				int len = input.read(RecvBuffer, sumlen, RecvBuffer.length
						- sumlen);
				if (len == -1)
					break;
				sumlen += len;
				CyvilorUpdateView.ResetTimeOut(http);
			}
			CyvilorUpdateView.ClearTimeOut();
			input.close();
			String Result = "";
			for (int i = 0; i < sumlen; ++i) {
				if (RecvBuffer[i] == '\n' || RecvBuffer[i] == '\r'
						|| RecvBuffer[i] == (byte) 0) {
					Result += new String(RecvBuffer, 0, i);
					break;
				}
			}
			NativeFunction.AddLog("CyvilorUpdate.GetResponseStrings() Result("
					+ Result + ")");
			NativeFunction.AddLog("CyvilorUpdate.GetResponseStrings() Ended");
			return ParseDivisionString(Result);
		} catch (Exception e) {
			CyvilorUpdateView.ClearTimeOut();
			NativeFunction.AddLog("CyvilorUpdate.GetResponseStrings() Exception="
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * DoBreakThread asks the decompress thread to stop once its queue is empty; DecompressFailed
	 * is set by that thread when any file fails.
	 */
	public boolean DoBreakThread;
	private boolean DecompressFailed;
	private Thread DecompressThread;
	private Vector<String> DecompressFileName;

	/**
	 * Reuses a trusted APK of the exact size and only flushes any pending merged batch. Otherwise
	 * it deletes every .apk file in the folder, including older versions, and downloads. The error
	 * and flushed flags are updated, and the path is returned.
	 */
	public String CertifyApkFile(String version, int filesize, int filehash, boolean doprogress) {
		NativeFunction
				.AddLog("CyvilorUpdate.CertifyApkFile() Entered(" + version + ")");
		String filename = this.SubdomainLog + "_" + version + ".apk";
		String apkname = this.ApkFolder + filename;
		File file = new File(apkname);
		DownloadResult DResult = DownloadResult.NULL;
		if (file.exists() && (int) file.length() == filesize && this.SyncExists) {// Already downloaded
			if (doprogress) {
				CyvilorUpdateView.RunProgress(0, (int) file.length(), filename,
						true, false);
				CyvilorUpdateView.RunProgress((int) file.length(),
						(int) file.length(), filename, false, false);
			}
			DResult = FileDownloadByMergingPacketFlash(version, true, doprogress);
		} else {// Download
			if (file.exists()) {
				file.delete();
			}
			File apkpath = new File(this.ApkFolder);
			if (apkpath.exists()) {
				File[] apkfiles = apkpath.listFiles();
				if (apkfiles != null) {
					for (int i = 0; i < apkfiles.length; ++i) {
						if (apkfiles[i].isDirectory())
							continue;

						String FileName = apkfiles[i].getName();
						NativeFunction
								.AddLog("CyvilorUpdate.CertifyApkFile() Delete Checking("
										+ FileName + ")");
						// Matches a case-insensitive ".apk" suffix on names longer than four
						// characters.
						if (4 < FileName.length()
								&& 0 == FileName
										.substring(FileName.length() - 4)
										.toLowerCase().compareTo(".apk")) {
							apkfiles[i].delete();
							NativeFunction
									.AddLog("CyvilorUpdate.CertifyApkFile() Delete Done("
											+ FileName + ")");
						}
					}
				}
			}

			DResult = FileDownloadByMergingPacket(version, filename,
					filesize, filehash, true, doprogress, true);
		}
		// NULL counts as success because a merged request may only have been queued.
		this.UpdateProcess_IsLastError = !(DResult == DownloadResult.COMPLETE || DResult == DownloadResult.NULL);
		this.UpdateProcess_IsFlushed = (DResult == DownloadResult.COMPLETE);
		NativeFunction.AddLog("CyvilorUpdate.CertifyApkFile() Ended("
				+ apkname + ")");
		return apkname;
	}

	/**
	 * Returns "|package|path|" for ApkReinstall when the new APK file exists and differs from the
	 * running version or a {passed} switch happened; otherwise returns "".
	 */
	public String CertifyApkInstall() {
		NativeFunction.AddLog("CyvilorUpdate.CertifyApkInstall() Entered");
		String filename = this.SubdomainLog + "_" + this.NewApkVersion + ".apk";
		String apkname = this.ApkFolder + filename;
		String Result = "";
		File file = new File(apkname);
		if (file.exists()) {
			if (0 != this.MyApkVersion.compareTo(this.NewApkVersion)
					|| this.UpdateProcess_IsPassedSubdomain) {
				Result = "|" + this.MyApkPackage + "|" + apkname + "|";
			}
		}
		NativeFunction.AddLog("CyvilorUpdate.CertifyApkInstall() Ended("
				+ Result + ")");
		return Result;
	}

	public String CertifyResFile(String subjectname, String filename,
			int filesize, int filehash, boolean doprogress, boolean islastfile) {
		NativeFunction.AddLog("CyvilorUpdate.CertifyResFile() Entered("
				+ filename + ")");
		String resname = this.ResFolder + filename;
		String Result = CertifyResPath(resname);
		File file = new File(Result);
		DownloadResult DResult = DownloadResult.NULL;
		// A size of -1 skips the download whether or not the file exists.
		if (filesize == -1 || (file.exists() && (int) file.length() == filesize && this.SyncExists)) {
			if (doprogress) {
				CyvilorUpdateView.RunProgress(0, (int) file.length(),
						ParseFileName(Result), true, false);
				CyvilorUpdateView.RunProgress((int) file.length(),
						(int) file.length(), ParseFileName(Result), false, false);
			}
			// A reused last file still flushes the batch, so files queued earlier are not left
			// pending.
			if (islastfile) {
				DResult = FileDownloadByMergingPacketFlash(subjectname, false, doprogress);
			}
		} else {
			if (file.exists()) {
				file.delete();
			}
			DResult = FileDownloadByMergingPacket(subjectname, filename, filesize, filehash,
					false, doprogress, islastfile);
		}
		this.UpdateProcess_IsLastError = !(DResult == DownloadResult.COMPLETE || DResult == DownloadResult.NULL);
		this.UpdateProcess_IsFlushed = (DResult == DownloadResult.COMPLETE);
		NativeFunction.AddLog("CyvilorUpdate.CertifyResFile() Ended("
				+ Result + ")");
		return Result;
	}

	/**
	 * Rewrites a name into a disk path while copying it: "__" becomes "/", and an 'r' followed by
	 * eight digits, any one character and a '.' is removed along with them, so "ar12345678b.c"
	 * becomes "ac". Every folder prefix ending in '/' (other than "/") is created if missing, even
	 * when the caller only checks or deletes.
	 */
	public String CertifyResPath(String filename) {
		NativeFunction.AddLog("CyvilorUpdate.CertifyResPath() Entered("
				+ filename + ")");
		String Result = "";
		for (int i = 0; i < filename.length();) {
			char OneChar = filename.charAt(i++);
			if (OneChar == 'r'
					&& (i + 9 < filename.length() && filename.charAt(i + 9) == '.')) {
				boolean IsVersionCode = true;
				for (int j = 0; j < 8 && IsVersionCode; ++j) {
					char jChar = filename.charAt(i + j);
					if (jChar < '0' || '9' < jChar) {
						IsVersionCode = false;
					}
				}
				if (IsVersionCode) {
					i += 10;
					continue;
				}
			}
			if (OneChar == '_'
					&& (i < filename.length() && filename.charAt(i) == '_')) {
				++i;
				OneChar = '/';
			}
			Result += OneChar;
			if (OneChar == '/' && 1 < Result.length()) {
				File folder = new File(Result);
				if (!folder.exists()) {
					folder.mkdirs();
					NativeFunction
							.AddLog("CyvilorUpdate.CertifyResPath() mkdirs="
									+ Result);
				}
			}
		}
		NativeFunction.AddLog("CyvilorUpdate.CertifyResPath() Ended("
				+ Result + ")");
		return Result;
	}

	/**
	 * Without MP each file is downloaded alone with its hash check. With MP, names are queued and
	 * sent together, and no hashes are passed for the batch. Returns NULL when the file was only
	 * queued.
	 */
	public DownloadResult FileDownloadByMergingPacket(String subjectname,
			String filename, int filesize, int filehash, boolean isapk,
			boolean doprogress, boolean islastfile) {
		NativeFunction.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Entered");
		DownloadResult result;
		if (!this.IsUpdateProcess_MP) {
			result = FileDownload(subjectname, filename, filesize, filehash,
					isapk, doprogress);
		} else {
			DownloadResult mpresult = DownloadResult.NULL;
			// Flushes first if adding this file would exceed the byte threshold or make the name
			// list longer than 1792 characters. With a 4 MiB threshold, 3,000,000 pending bytes
			// plus 1,500,000 new ones flush the earlier batch, and the new file then waits alone.
			if (this.UpdateProcess_MP_Value < this.UpdateProcess_MP_FileSizeSum
					+ filesize
					|| 1792 < this.UpdateProcess_MP_FileNames.length()
							+ filename.length()) {
				mpresult = FileDownloadByMergingPacketFlash(subjectname, isapk,
						doprogress);
			}
			NativeFunction
					.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Module Begin("
							+ subjectname
							+ ", "
							+ filename
							+ ", "
							+ filesize
							+ ", " + isapk + ", " + doprogress + ", " + islastfile + ")");
			// Module start
			if (0 < this.UpdateProcess_MP_FileNames.length()) {
				this.UpdateProcess_MP_FileNames += "|";
			}
			this.UpdateProcess_MP_FileNames += filename;
			this.UpdateProcess_MP_FileSizes.addElement(filesize);
			this.UpdateProcess_MP_FileSizeSum += filesize;
			NativeFunction
					.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Module Done("
							+ this.UpdateProcess_MP_FileSizeSum + ")");
			// Module end

			if (this.UpdateProcess_MP_Value < this.UpdateProcess_MP_FileSizeSum
					|| islastfile) {
				mpresult = FileDownloadByMergingPacketFlash(subjectname, isapk,
						doprogress);
			}
			NativeFunction
					.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Ended");
			result = mpresult;
		}
		return result;
	}

	/**
	 * Sends the whole pending batch in one request. Only UNKNOWN_ERROR is retried, up to 16
	 * attempts with sleeps capped at 20 s. Any other result clears the batch, while after the
	 * final failure the batch stays queued.
	 */
	public DownloadResult FileDownloadByMergingPacketFlash(String subjectname,
			boolean isapk, boolean doprogress) {
		DownloadResult Result = DownloadResult.NULL;
		NativeFunction
				.AddLog("CyvilorUpdate.FileDownloadByMergingPacketFlash() Entered("
						+ this.UpdateProcess_MP_FileSizes.size() + ")");
		if (0 < this.UpdateProcess_MP_FileSizes.size()) {
			Integer[] filesizes = new Integer[this.UpdateProcess_MP_FileSizes
					.size()];
			this.UpdateProcess_MP_FileSizes.toArray(filesizes);
			CyvilorUpdateView.BackupProgress();
			for (int RetryCount = 1, RetrySleep = (3 * 1000);; ++RetryCount) {
				Result = FileDownloads(subjectname,
						this.UpdateProcess_MP_FileNames, filesizes,
						null, isapk, doprogress);
				if (DownloadResult.UNKNOWN_ERROR != Result) {
					CyvilorUpdateView.ErrorProgress("");
					this.UpdateProcess_MP_FileNames = "";
					this.UpdateProcess_MP_FileSizes.removeAllElements();
					this.UpdateProcess_MP_FileSizeSum = 0;
					break;
				} else if (15 < RetryCount) {
					CyvilorUpdateView.ErrorProgress(Messages
							.getString("CyvilorUpdate.FailConnect"));
					return Result;
				} else {
					CyvilorUpdateView.ErrorProgress(Messages
							.getString("CyvilorUpdate.RetryConnect")
							+ RetryCount
							+ ")");
					RetrySleep = Math.min(2 * RetrySleep, 20 * 1000);
					try {
						Thread.sleep(RetrySleep);
					} catch (Exception e) {
					}
					CyvilorUpdateView.RollbackProgress();
				}
			}
		}

		NativeFunction
				.AddLog("CyvilorUpdate.FileDownloadByMergingPacketFlash() Ended");
		return Result;
	}

	/**
	 * Same retry scheme as the batch flush, but for one file with its hash; HASHFAILED, NOTFOUND
	 * and USERBREAK return without a retry.
	 */
	public DownloadResult FileDownload(String subjectname, String filename,
			int filesize, int filehash, boolean isapk, boolean doprogress) {
		NativeFunction.AddLog("CyvilorUpdate.FileDownload() Entered");
		DownloadResult Result = DownloadResult.NULL;
		Integer[] filesizes = { Integer.valueOf(filesize) };
		Integer[] filehashs = { Integer.valueOf(filehash) };
		CyvilorUpdateView.BackupProgress();
		for (int RetryCount = 1, RetrySleep = (3 * 1000);; ++RetryCount) {
			Result = FileDownloads(subjectname, filename,
					filesizes, filehashs, isapk, doprogress);
			if (DownloadResult.UNKNOWN_ERROR != Result) {
				CyvilorUpdateView.ErrorProgress("");
				break;
			} else if (15 < RetryCount) {
				CyvilorUpdateView.ErrorProgress(Messages
						.getString("CyvilorUpdate.FailConnect"));
				return Result;
			} else {
				CyvilorUpdateView.ErrorProgress(Messages
						.getString("CyvilorUpdate.RetryConnect")
						+ RetryCount
						+ ")");
				RetrySleep = Math.min(2 * RetrySleep, 20 * 1000);
				try {
					Thread.sleep(RetrySleep);
				} catch (Exception ex) {
				}
				CyvilorUpdateView.RollbackProgress();
			}
		}
		NativeFunction.AddLog("CyvilorUpdate.FileDownload() Ended");
		return Result;
	}

	/**
	 * Polls the queue every 50 ms. Each entry is a gzip file whose last four characters are
	 * dropped to name the output ("a.dat.zip" becomes "a.dat"), and the compressed file is deleted
	 * afterwards. An exception ends the thread with DecompressFailed set, and later entries stay
	 * queued.
	 */
	private Runnable MakeZIPRunnable = new Runnable() {
		public void run() {
			NativeFunction
					.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Begined");
			try {
				byte[] DecompressBuffer = new byte[128 * 1024];
				for (int DecompressCount = 0;;) {
					String compath = "";
					boolean IsDecompressFileNameEmpty = true;
					// Only the dequeue is locked, so downloads can add entries while a file is
					// being decompressed.
					synchronized (DecompressSync) {
						IsDecompressFileNameEmpty = DecompressFileName
								.isEmpty();
						if (!IsDecompressFileNameEmpty) {
							compath = DecompressFileName.firstElement();
							DecompressFileName.removeElementAt(0);
						}
					}
					if (!IsDecompressFileNameEmpty) {
						String dcompath = compath.substring(0,
								compath.length() - 4);
						File comfile = new File(compath);
						FileInputStream cominput = new FileInputStream(comfile);
						GZIPInputStream gzip = new GZIPInputStream(cominput);
						File dcomfile = new File(dcompath);
						FileOutputStream dcomoutput = new FileOutputStream(
								dcomfile);
						for (;;) {
							int len = gzip.read(DecompressBuffer, 0,
									DecompressBuffer.length);
							if (len == -1)
								break;
							dcomoutput.write(DecompressBuffer, 0, len);
						}
						dcomoutput.close();
						gzip.close();
						cominput.close();
						comfile.delete();
						NativeFunction
								.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Count="
										+ DecompressCount + "Name=" + compath);
						++DecompressCount;
					} else if (DoBreakThread) {
						break;
					} else {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				DecompressFailed = true;
				NativeFunction
						.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Exception="
								+ e.getMessage());
			}
			NativeFunction
					.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Ended");
		}
	};

	private Thread MakeZIPThread() {
		return new Thread(MakeZIPRunnable);
	}

	/**
	 * Downloads one or more files named in a "|"-joined list. In CDN mode it first asks the server
	 * for a type, size and path for each file, then fetches each path. Otherwise one response
	 * carries every file as a 4-byte header, a 4-byte little-endian size and the data. It stops at
	 * the first result other than COMPLETE.
	 */
	private DownloadResult FileDownloads(String subjectname,
			String filenames, Integer[] filesizes, Integer[] filehashs, boolean isapk,
			boolean doprogress) {
		NativeFunction.AddLog("CyvilorUpdate.FileDownloads() Entered("
				+ subjectname + ", " + filenames + ", " + filesizes[0]
				+ (filehashs != null ? ("..., " + filehashs[0] + "..., ") : "..., null, ") + isapk + ", " + doprogress + ")");
		DownloadResult result = DownloadResult.COMPLETE;
		try {
			String urlheader = "http://" + GetHomeDomain() + "/update/";
			String dwnheader;
			// The configured download header, when set, replaces the base URL for CDN file paths
			// only.
			if (ApplicationProperty.UpdateSystem_DownloadHeader == null) {
				dwnheader = urlheader;
			} else {
				dwnheader = ApplicationProperty.UpdateSystem_DownloadHeader;
			}

			String[] allfilename = ParseDivisionString("|" + filenames + "|");

			if (this.IsUpdateProcess_CD) {// Use CDN

				String[] FileArray = GetResponseStrings(isapk ? (urlheader
						+ "apk_download_cdn.aspx?subdomain="
						+ this.SubdomainLog + "&version=" + subjectname)
						: (urlheader + "res_download_cdn.aspx?subject="
								+ subjectname + "&file=" + filenames
								+ "&compress="
								+ (this.IsUpdateProcess_SZ ? 2 : 0)));

				if (FileArray == null) {
					NativeFunction
							.AddLog("CyvilorUpdate.FileDownloads()(CDN) Error(FileArray == null)");
					result = DownloadResult.UNKNOWN_ERROR;
					return result;
				}
				NativeFunction
						.AddLog("CyvilorUpdate.FileDownloads()(CDN) GetResponseStrings Done");
				for (int i = 0, f = 0; i < allfilename.length
						&& result == DownloadResult.COMPLETE; ++i) {
					// Types 1 and 2 take three fields (type, size, path); any other type takes one
					// field and ends the loop with NOTFOUND.
					int downloadtype = Integer.valueOf(FileArray[f++]);
					if (downloadtype == 1 || downloadtype == 2) {
						int downloadsize = Integer.valueOf(FileArray[f++]);
						URL url = new URL(dwnheader + FileArray[f++]);
						NativeFunction
								.AddLog("CyvilorUpdate.FileDownloads()(CDN) URL="
										+ url);
						HttpURLConnection http = (HttpURLConnection) url
								.openConnection();
						http.setRequestMethod("GET");
						http.setDoOutput(false);
						CyvilorUpdateView.ResetTimeOut(http);
						http.connect();
						InputStream input = http.getInputStream();
						NativeFunction
								.AddLog("CyvilorUpdate.FileDownloads()(CDN) http.connected");
						CyvilorUpdateView.ErrorProgress("");
						String path = isapk ? this.ApkFolder : this.ResFolder;
						NativeFunction
								.AddLog("CyvilorUpdate.FileDownloads()(CDN) path="
										+ path
										+ ", downloadsize="
										+ downloadsize);
						File folder = new File(path);
						if (!folder.exists()) {
							folder.mkdirs();
						}
						String fullpath = isapk ? (path + allfilename[i])
								: CertifyResPath(path + allfilename[i]);
						if (downloadtype == 2) {
							fullpath += ".zip";
						}
						File file = new File(fullpath);
						FileOutputStream output = new FileOutputStream(file);
						// Hashes -1, 0 and 1 mean no MD5 check; merged batches pass no hashes at
						// all.
						boolean dohashcheck = (filehashs != null && filehashs[i] != -1 && filehashs[i] != 0 && filehashs[i] != 1);
						MessageDigest hashsum = (dohashcheck ? MessageDigest
								.getInstance("MD5") : null);
						NativeFunction
								.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download Begin");
						if (doprogress)
							CyvilorUpdateView.RunProgress(0, filesizes[i],
									ParseFileName(fullpath), true, true);
						CyvilorUpdateView.ResetTimeOut(http);
						for (int sumlen = 0; sumlen < downloadsize;) {
							int len = input.read(
									RecvBuffer,
									0,
									Math.min(RecvBuffer.length, downloadsize
											- sumlen));
							if (len == -1) {
								output.close();
								input.close();
								throw new EOFException(fullpath + ": " + sumlen + "/" + downloadsize);
							}
							output.write(RecvBuffer, 0, len);
							if (dohashcheck) {// CheckSum
								hashsum.update(RecvBuffer, 0, len);
							}

							sumlen += len;
							if (doprogress)
								CyvilorUpdateView
										.RunProgress(
												(int) (((long) sumlen * (long) filesizes[i])
														/ (long) downloadsize),
												filesizes[i],
												ParseFileName(fullpath), false,
												true);

							if (DoBreak) {
								CyvilorUpdateView.ClearTimeOut();
								NativeFunction
										.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download Break!!!");
								output.close();
								input.close();
								return (result = DownloadResult.USERBREAK);
							}
							CyvilorUpdateView.ResetTimeOut(http);
						}
						CyvilorUpdateView.ClearTimeOut();
						NativeFunction
								.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download End");
						output.close();
						input.close();

						if (dohashcheck) {// CheckSum
							// Builds "md5=" plus the lowercase hex digest and compares its
							// String.hashCode with the stored value.
							String MD5String = "md5=";
							byte[] MD5Bytes = hashsum.digest();
							char[] HexChars = new char[] { '0', '1', '2', '3',
									'4', '5', '6', '7', '8', '9', 'a', 'b',
									'c', 'd', 'e', 'f' };
							for (int m = 0; m < MD5Bytes.length; ++m) {
								MD5String += HexChars[(MD5Bytes[m] & 0xf0) >> 4];
								MD5String += HexChars[MD5Bytes[m] & 0x0f];
							}
							NativeFunction
									.AddLog("CyvilorUpdate.FileDownloads()(CDN) MD5String("
											+ MD5String + ")");
							if (filehashs[i] != MD5String.hashCode()) {
								NativeFunction
										.AddLog("CyvilorUpdate.FileDownloads()(CDN) Hash Failed!!!("
												+ fullpath + ")");
								// A mismatched file is deleted, and HASHFAILED is not retried by
								// FileDownload.
								File failedfile = new File(fullpath);
								if (failedfile.exists()) {
									failedfile.delete();
								}
								return (result = DownloadResult.HASHFAILED);
							}
						}

						// Type 2 data is a gzip file saved with a ".zip" suffix and queued for the
						// decompress thread. The thread is started lazily once, and RunDownload
						// resets it after joining.
						if (downloadtype == 2) {
							synchronized (DecompressSync) {
								DecompressFileName.addElement(fullpath);
							}
							if (DecompressThread == null) {
								DecompressThread = MakeZIPThread();
								DecompressThread.setPriority(Thread.NORM_PRIORITY);
								DecompressThread.start();
							}
						}
						result = DownloadResult.COMPLETE;
					} else {
						result = DownloadResult.NOTFOUND;
					}
				}
			} else {
				URL url = new URL(isapk ? (urlheader
						+ "apk_download.aspx?subdomain=" + this.SubdomainLog
						+ "&version=" + subjectname) : (urlheader
						+ "res_download.aspx?subject=" + subjectname + "&file="
						+ filenames + "&compress="
						+ (this.IsUpdateProcess_SZ ? 2 : 0)));
				HttpURLConnection http = (HttpURLConnection) url
						.openConnection();
				http.setRequestMethod("GET");
				http.setDoOutput(true);

				CyvilorUpdateView.ResetTimeOut(http);
				http.connect();
				InputStream input = http.getInputStream();
				NativeFunction
						.AddLog("CyvilorUpdate.FileDownloads() http.connected");
				CyvilorUpdateView.ResetTimeOut(http);
				for (int i = 0; i < allfilename.length
						&& result == DownloadResult.COMPLETE; ++i) {
					int len;
					byte[] header = new byte[4];
					// A header read shorter than four bytes gives UNKNOWN_ERROR, which makes the
					// caller retry the whole request.
					len = input.read(header);
					if (len == 4) {
						// Only the first header byte is used: 1 means plain data, 2 means gzip
						// data, and anything else means NOTFOUND.
						if (header[0] == 1 || header[0] == 2) {
							byte[] sizeinfo = new byte[4];
							len = input.read(sizeinfo);
							if (len == 4) {
								CyvilorUpdateView.ErrorProgress("");
								int downloadsize = (sizeinfo[0] & 0xFF)
										| (sizeinfo[1] & 0xFF) << 8
										| (sizeinfo[2] & 0xFF) << 16
										| (sizeinfo[3] & 0xFF) << 24;
								String path = isapk ? this.ApkFolder
										: this.ResFolder;
								NativeFunction
										.AddLog("CyvilorUpdate.FileDownloads() path="
												+ path
												+ ", downloadsize="
												+ downloadsize);
								File folder = new File(path);
								if (!folder.exists())
									folder.mkdirs();
								String fullpath = isapk ? (path + allfilename[i])
										: CertifyResPath(path + allfilename[i]);
								if (header[0] == 2) {
									fullpath += ".zip";
								}
								File file = new File(fullpath);
								FileOutputStream output = new FileOutputStream(
										file);
								NativeFunction
										.AddLog("CyvilorUpdate.FileDownloads() Download Begin");
								if (doprogress)
									CyvilorUpdateView.RunProgress(0,
											filesizes[i],
											ParseFileName(fullpath), true, true);
								CyvilorUpdateView.ResetTimeOut(http);
								for (int sumlen = 0; sumlen < downloadsize;) {
									len = input.read(
											RecvBuffer,
											0,
											Math.min(RecvBuffer.length,
													downloadsize - sumlen));
									if (len == -1) {
										output.close();
										input.close();
										throw new EOFException(fullpath + ": " + sumlen + "/" + downloadsize);
									}
									output.write(RecvBuffer, 0, len);
									sumlen += len;

									if (doprogress)
										CyvilorUpdateView
												.RunProgress(
														(int) (((long) sumlen * (long) filesizes[i])
																/ (long) downloadsize),
														filesizes[i],
														ParseFileName(fullpath),
														false, true);

									if (DoBreak) {
										CyvilorUpdateView.ClearTimeOut();
										NativeFunction
												.AddLog("CyvilorUpdate.FileDownloads() Download Break!!!");
										output.close();
										input.close();
										result = DownloadResult.USERBREAK;
										return result;
									}
									CyvilorUpdateView.ResetTimeOut(http);
								}
								CyvilorUpdateView.ClearTimeOut();
								NativeFunction
										.AddLog("CyvilorUpdate.FileDownloads() Download End");
								output.close();

								if (header[0] == 2) {
									synchronized (DecompressSync) {
										DecompressFileName.addElement(fullpath);
									}
									if (DecompressThread == null) {
										DecompressThread = MakeZIPThread();
										DecompressThread.setPriority(Thread.NORM_PRIORITY);
										DecompressThread.start();
									}
								}
								result = DownloadResult.COMPLETE;
							} else {
								result = DownloadResult.UNKNOWN_ERROR;
							}
						} else {
							result = DownloadResult.NOTFOUND;
						}
					} else {
						result = DownloadResult.UNKNOWN_ERROR;
					}
				}
				input.close();
			}
		} catch (Exception e) {
			CyvilorUpdateView.ClearTimeOut();
			NativeFunction.AddLog("CyvilorUpdate.FileDownloads() Exception="
					+ e.getMessage());
			result = DownloadResult.UNKNOWN_ERROR;
		}
		NativeFunction.AddLog("CyvilorUpdate.FileDownloads() Ended(" + result
				+ ")");
		return result;
	}

	/**
	 * Bits 4 to 7 of subinfo select the APK folder and bits 0 to 3 turn progress on, so 0x11 is an
	 * APK with progress and 0x01 is a resource with progress. Returns 1 at once, and the
	 * download's result is not reported back.
	 */
	public static int FileDownloadRequest(String downloadinfo, int subinfo) {
		Me.DownloadInfo = downloadinfo;
		Me.IsApk = (0 != (subinfo & 0xf0) >> 4);
		Me.DoProgress = (0 != (subinfo & 0x0f));
		Me.UpdateHandler.post(Me.FileDownloadRunnable);
		return 1;
	}

	/**
	 * Resource names go through CertifyResPath, so they are deleted at the same path the download
	 * wrote.
	 */
	public DeleteResult FileDelete(String filename, boolean isapk) {
		NativeFunction.AddLog("CyvilorUpdate.FileDelete() Entered("
				+ filename + ", " + isapk + ")");
		DeleteResult result = DeleteResult.NULL;
		String path = isapk ? this.ApkFolder : this.ResFolder;
		File file = new File(isapk ? (path + filename) : CertifyResPath(path
				+ filename));
		if (file.exists()) {
			file.delete();
			result = DeleteResult.COMPLETE;
		} else {
			result = DeleteResult.NOTFOUND;
		}
		NativeFunction.AddLog("CyvilorUpdate.FileDelete() Ended(" + result
				+ ")");
		return result;
	}

	public static int FileDeleteRequest(String filename, int isapk) {
		Me.FileName = filename;
		Me.IsApk = (0 != (isapk));
		Me.UpdateHandler.post(Me.FileDeleteRunnable);
		return 1;
	}

	/**
	 * Expects "|package|path|" as returned by CertifyApkInstall. The package URI is replaced by
	 * the file URI through setDataAndType, and the result comes back to the activity under the
	 * APKUPDATE_RESULT request code.
	 */
	public ReinstallResult ApkReinstall(String pkgnameset) {
		NativeFunction.AddLog("CyvilorUpdate.ApkReinstall() Entered("
				+ pkgnameset + ")");
		ReinstallResult result = ReinstallResult.NULL;
		String[] pkgname = ParseDivisionString(pkgnameset);
		Uri uri = Uri.parse("package:" + pkgname[0]);
		Intent install_intent = new Intent(Intent.ACTION_VIEW, uri);
		File file = new File(pkgname[1]);
		Uri apk = Uri.fromFile(file);
		if (apk != null) {
			install_intent.setDataAndType(apk,
					"application/vnd.android.package-archive");
			MyActivity.startActivityForResult(install_intent, CyvilorBillingService.APKUPDATE_RESULT);
			result = ReinstallResult.COMPLETE;
		} else {
			result = ReinstallResult.NOTFOUND;
		}
		NativeFunction.AddLog("CyvilorUpdate.ApkReinstall() Ended("
				+ result + ")");
		return result;
	}

	/**
	 * The second argument is ignored, and the reinstall runs later on the Handler thread.
	 */
	public static int ApkReinstallRequest(String pkgnameset, int unused) {
		Me.PkgNameSet = pkgnameset;
		Me.UpdateHandler.post(Me.ApkReinstallRunnable);
		return 1;
	}
}

/*
 * Loads a button configuration from a device, builds ButtonScheme objects from it, and drives each
 * button's script calls and display. go() asks the ShellHandler for the device identity;
 * onIdentityRetrieved requests a terminal port over REST, onPortOpened sends the initial command,
 * and onRouteSet gathers shell output until a prompt appears and then takes one step of a command
 * sequence tracked in currentCommanad. When ViewUtils.checkVersion passes and getFile succeeds,
 * the config instead arrives as pieces on loadingFilePort and is parsed in onDisconnected.
 * parseCatLines groups the lines into schemes and hands them to the listener. Each rendered scheme
 * opens its own LiveButtonsPortHandler and reads its replies through ButtonResponse. A failure
 * reaches the listener once, on the main thread, and closes the handler and all schemes.
 */
package com.velmetra.bradatia.management.liveButtons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.FastAsyncTask;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.LiveButtonAbstract;
import com.velmetra.bradatia.management.ui.controls.LiveButtonAction;
import com.velmetra.bradatia.management.ui.controls.LiveButtonKeypad;
import com.velmetra.bradatia.management.ui.controls.LiveButtonOnOff;
import com.velmetra.bradatia.management.ui.controls.LiveButtonOption;
import com.velmetra.bradatia.management.ui.controls.LiveButtonPercent;
import com.velmetra.bradatia.management.ui.controls.LiveButtonSlider;
import com.velmetra.bradatia.management.ui.controls.LiveButtonTextfield;
import com.velmetra.bradatia.management.ui.controls.LiveButtonsLogDialog;
import com.velmetra.bradatia.management.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class LiveButtonsCommandHandler implements ShellHandler.ShellHandlerListener {

	/**
	 * Sent one at a time in the order INITIAL, TEST_MAIN_DIR, CD_MAIN_DIR, TEST_FILE, CAT_FILE.
	 * currentCommanad holds the last one sent, so the next prompt's output is read the right way.
	 * Each test echoes "[0]" when its target exists and "[1]" otherwise.
	 */
	private static final String COMMAND_INITIAL = "export TERM=xterm-256color\nclear\n";
	private static final String COMMAND_TEST_MAIN_DIR = "[ -d ~bradatia/ ] && echo \"[0]\" || echo \"[1]\"\r\n";
	public static final String COMMAND_CD_MAIN_DIR = "cd ~bradatia\r\n";
	private static final String COMMAND_TEST_FILE = "[ -f bradatia.actions.conf ] && echo \"[0]\" || echo \"[1]\"\r\n";
	private static final String COMMAND_CAT_FILE = "cat bradatia.actions.conf\r\n";


	/**
	 * Event names passed to trackButtonEvent. The first is used when a slider value is sent, the
	 * second when a button's output cannot be read as a ButtonResponse.
	 */
	public static final String KEEN_EVENT_BUTTON_TYPE_TAPPED = "button_tapped_type";
	public static final String KEEN_EVENT_WRONG_RESPONSE_FORMAT_ERROR = "button_wrong_response_format_error";

	private RESTShellDevice device;
	protected ShellRESTService shellService;

	private ShellHandler buttonsShellHandler;
	private AbstractRoboActivity activity;
	/**
	 * Compared with equals against the COMMAND_ constants, so it must hold one of them once
	 * onPortOpened has run.
	 */
	private String currentCommanad;
	/**
	 * Once set, data on this port goes to configText. getFile is only tried while this is null, so
	 * after that the shell sequence no longer advances.
	 */
	private Long loadingFilePort;

	/**
	 * Set by close. After that, onFailSetup and onDisconnected do nothing, so the listener hears
	 * of a failure at most once.
	 */
	boolean handlerClosed;
	private LiveButtonsCommandHandlerListener listener;
	private String currentDeviceIdentity;
	private DeviceConnection currentDeviceConnection;

	/**
	 * Read by every scheme's pollAction. While true, polling keeps its schedule but sends no
	 * refresh.
	 */
	private boolean isPaused;

	/**
	 * Shell output gathered since the last handled prompt. It keeps growing across onRouteSet
	 * calls until the prompt pattern matches.
	 */
	private StringBuilder output = new StringBuilder();
	/**
	 * Null until the first file piece arrives. It is reset to null before the text is parsed.
	 */
	private StringBuilder configText;

	/**
	 * Rebuilt by each parseCatLines call. close walks it to stop every scheme.
	 */
	List<ButtonScheme> schemes = new ArrayList<>();

	/**
	 * Markers read by ButtonResponse.peelResponse. A well-formed script reply looks like
	 * [[[ReturnOK:42]]].
	 */
	private static final String RESPONSE_LOG = "LogMessage";
	private static final String RESPONSE_ERROR = "ReturnError";
	private static final String RESPONSE_OK = "ReturnOK";
	private static final String RESPONSE_BRACKET_LEFT = "[[[";
	private static final String RESPONSE_BRACKET_RIGHT = "]]]";

	/**
	 * create sets activity and shellService, which callPorts, getFile and the schemes need. The
	 * constructor alone leaves both null.
	 */
	public static LiveButtonsCommandHandler create(LiveButtonsCommandHandlerListener listener, AbstractRoboActivity activity, RESTShellDevice device, ShellRESTService shellService) {
		LiveButtonsCommandHandler handler = new LiveButtonsCommandHandler(activity, device);
		handler.listener = listener;
		handler.activity = activity;
		handler.shellService = shellService;
		return handler;
	}

	public void setPaused(boolean paused) {
		isPaused = paused;
	}

	/**
	 * Registers itself on a new ShellHandler for the device's serial. Nothing is sent until go()
	 * is called.
	 */
	public LiveButtonsCommandHandler(Context context, RESTShellDevice device) {
		this.device = device;

		buttonsShellHandler = new ShellHandler(context, device.getSerial(), null);
		buttonsShellHandler.addListener(this);
	}

	/**
	 * The identity arrives later through onIdentityRetrieved, which starts the rest of the setup.
	 */
	public void go() {
		buttonsShellHandler.startGetDeviceIdentifier();
	}

	/**
	 * handlerClosed is set first, so any onFailSetup or onDisconnected call made after this
	 * returns at once. Each scheme's close stops its polling and its port handler.
	 */
	public void close() {
		handlerClosed = true;
		if (buttonsShellHandler != null) {
			buttonsShellHandler.sendKill(currentDeviceConnection);
			buttonsShellHandler.forceClose();
		}

		for (ButtonScheme buttonScheme : schemes) {
			buttonScheme.close();
		}
	}

	@Override
	public void onIdentityRetrieved(String identity) {
		// The identity must be stored before callPorts, which sends it with the ports request and
		// puts it in the DeviceConnection.
		currentDeviceIdentity = identity;
		callPorts();
	}

	@Override
	public void onPortOpened(String port) {
		// If the port text is not a number, the error is logged and the connection keeps its
		// earlier value, from callPorts or null. The initial command is still sent.
		try {
			Long currentDevicePort = Long.parseLong(port);
			currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, currentDevicePort);
		}
		catch (NumberFormatException e) {
			Log.e(this.getClass().getName(), "error", e);
		}
		currentCommanad = COMMAND_INITIAL;
		buttonsShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, currentCommanad));
	}

	private void callPorts() {
		WsHTTPResponse<RESTPortsResponse> response = shellService.callPorts(device.getPortsUrl(), currentDeviceIdentity, ShellRESTService.M2MServiceType.TERMINAL);

		// A valid response without a body leaves the connection unchanged. An invalid one fails the
		// setup, and the listener is told of the error.
		if (response.isValid()) {
			RESTPortsResponse expectedResponse = response.getExpectedResponse();
			if (expectedResponse != null) {
				currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, expectedResponse.getPort());
			}
		}
		else {
			onFailSetup(false);
		}
	}

	/**
	 * Any control message is treated as a missing config: the listener gets onNoConfig and the
	 * handler closes.
	 */
	@Override
	public void onControl(Long controlPort, String data) {
		onFailSetup(true);
	}

	/**
	 * noConfig true means onNoConfig (control message, or missing file); false means
	 * onErrorLoading (invalid ports reply, or missing directory). The listener runs from a posted
	 * runnable while close runs at once, so the handler is already closed when the listener is
	 * called.
	 */
	private void onFailSetup(boolean noConfig) {
		if (handlerClosed) {
			return;
		}

		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				if (noConfig) {
					listener.onNoConfig();
				} else {
					listener.onErrorLoading();
				}
			}
		});

		close();
	}


	// The file comes in ROUTE pieces; it is parsed whole once its port closes (onDisconnected).
	private void proceedWithConfigNew(String response) {
		// Pieces are joined as they come. For example, "[onoff : La" followed by "mp]\nget:/g.sh"
		// still yields a whole header line once everything is split.
		configText = (configText == null ? new StringBuilder() : configText).append(response);
	}

	/**
	 * A line containing "[section" becomes a one-line scheme, a line containing "[end]" is
	 * dropped, and any other line holding both brackets starts a new button. All remaining lines
	 * join the current button. Example: "[section : Home]", "[onoff : Lamp]", "get:/g.sh",
	 * "on:/on.sh", "[end]" give two schemes: a section, and an onoff button with three lines.
	 * Lines before the first header form a scheme of their own.
	 */
	private void parseCatLines(String[] lines) {

		schemes.clear();

		List<String> sectionLines = new ArrayList<>();

		if (lines.length > 0) {
			for (String line : lines) {

				// A section header always becomes its own one-line scheme. Any lines pending from
				// the previous button are flushed into a scheme first.
				if (line.contains("[section")) {

					//If there are already some lines
					if (sectionLines.size() > 0) {
						schemes.add(new ButtonScheme(sectionLines));
					}

					List<String> headerLines = new ArrayList<>();
					headerLines.add(line);
					schemes.add(new ButtonScheme(headerLines));
					sectionLines.clear();

				}
				else if (line.contains("[end]")) {
					//Do not add end line, ignore it
				}
				else if (line.contains("[") && line.contains("]")) {
					//If it is a button header, we generate a new scheme only if we have lines in previous one
					if (sectionLines.size() > 0) {
						schemes.add(new ButtonScheme(sectionLines));
					}
					// A fresh list is needed because ButtonScheme keeps the list it was given, not
					// a copy.
					sectionLines = new ArrayList<>();
					sectionLines.add(line);
				}
				else {
					sectionLines.add(line);
				}
			}

			//Add what left
			if (sectionLines.size() > 0) {
				schemes.add(new ButtonScheme(sectionLines));
			}
		}

		// The listener gets a copy, so clearing schemes on a later parse does not change the list
		// it holds. An empty input still reaches the listener, as an empty list.
		if (listener != null) {
			listener.onButtonsRendered(new ArrayList<>(schemes));
		}
	}

	/**
	 * Takes one step per prompt. line is lines[1], the piece after the first CRLF, where a test's
	 * [0] or [1] is expected. A null line counts as a failed test: a missing directory ends in
	 * onErrorLoading, and a missing file ends in onNoConfig.
	 */
	private void proceedWithConfigOld(String[] lines, String line) {
		if (currentCommanad.equals(COMMAND_TEST_MAIN_DIR)) {
			if (line != null && line.contains("[0]")) {
				currentCommanad = COMMAND_CD_MAIN_DIR;
				buttonsShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, currentCommanad));
			}
			else {
				onFailSetup(false);
			}
		}
		else if (currentCommanad.equals(COMMAND_CD_MAIN_DIR)) {
			currentCommanad = COMMAND_TEST_FILE;
			buttonsShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, currentCommanad));
		}
		else if (currentCommanad.equals(COMMAND_TEST_FILE)) {
			if (line != null && line.contains("[0]")) {
				currentCommanad = COMMAND_CAT_FILE;
				buttonsShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, currentCommanad));
			}
			else {
				onFailSetup(true);
			}
		}
		else if (currentCommanad.equals(COMMAND_CAT_FILE)) {
			// The first and last pieces are dropped and the rest become the file's lines. Example:
			// "cat bradatia.actions.conf", "[onoff : Lamp]", "get:/g.sh", "host:~$ " leave the two
			// middle lines.
			LinkedList<String> list = new LinkedList<>(Arrays.asList(lines));
			list.removeFirst();
			list.removeLast();
			parseCatLines(list.toArray(new String[list.size()]));
		}
	}

	@Override
	public void onRouteSet(Long currentDevicePort, String data) {
		//Handle response with config files separately
		if (loadingFilePort != null && loadingFilePort.equals(currentDevicePort)) {
			proceedWithConfigNew(data);
			return;
		}

		//Handle the processing of buttons updates
		if (currentDeviceConnection != null && currentDevicePort.equals(currentDeviceConnection.getConnectionPort())) {
			output.append(data);

			//When we have prompt waiting
			if (Pattern.compile("\\n.*:.*\\$").matcher(output.toString()).find()) {

				String[] lines = output.toString()
						.split("\r\n");


				String line = null;

				// line stays null when no CRLF has arrived.
				if (lines.length > 1) {
					line = lines[1];
				}

				// For the initial command, output is cleared only once "clear" appears in it.
				// Otherwise output is kept, and the branch below still runs with COMMAND_INITIAL
				// as the current command, which proceedWithConfigOld matches to no step.
				if (currentCommanad.equals(COMMAND_INITIAL)) {

					//Continue with the directory test once the initial command has been executed
					if (output != null && output.toString().contains("clear")) {
						clearOutput();
						currentCommanad = COMMAND_TEST_MAIN_DIR;
						buttonsShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, currentCommanad));
						return;
					}

				}

				else {
					clearOutput();
				}

				// checkVersion chooses between fetching the file over REST and walking the shell
				// command sequence.
				if(ViewUtils.checkVersion(device)) {

					// The file is requested only once. After this, data arriving on
					// loadingFilePort goes to proceedWithConfigNew at the top of onRouteSet. If
					// getFile is rejected or answers without a body, the shell-driven sequence is
					// used instead.
					if (loadingFilePort == null) {
						WsHTTPResponse<RESTPortsResponse> response = shellService.getFile(device.getPortsUrl(), "/home/bradatia/bradatia.actions.conf", currentDeviceIdentity);

						if (response.isValid() && response.getExpectedResponse() != null) {

							// From here on, prompts on the main connection advance nothing; the
							// config comes only as pieces on this port.
							loadingFilePort = response.getExpectedResponse().getPort();

						}
						else {
							proceedWithConfigOld(lines, line);
						}
					}
				}
				else {
					proceedWithConfigOld(lines,line);
				}
			}
		}
	}

	public void clearOutput() {
		output = new StringBuilder();
	}

	public LiveButtonsCommandHandlerListener getListener() {
		return listener;
	}

	public void setListener(LiveButtonsCommandHandlerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onTextMessage(String message) {
		//DO NOTHING
	}

	@Override
	public void onError(Exception e) {
		//DO NOTHING
	}

	/**
	 * Runs on any disconnect, not only the file port's, but acts only when file pieces were
	 * gathered. configText is reset before parsing, so a second disconnect does not parse the same
	 * text again.
	 */
	@Override
	public void onDisconnected(int code, String reason) {
		// The config file's port has closed: its pieces make the whole config.
		if (configText != null && !handlerClosed) {
			String[] lines = configText.toString().split("\n");
			configText = null;
			parseCatLines(lines);
		}
	}

	//Callback listener
	public interface LiveButtonsCommandHandlerListener {

		/**
		 * Called with a copy of the parsed schemes directly from parseCatLines, not posted to the
		 * main thread.
		 */
		void onButtonsRendered(List<ButtonScheme> schemes);

		/**
		 * Posted to the main thread when the file test fails or a control message arrives.
		 */
		void onNoConfig();

		/**
		 * Posted to the main thread when the ports reply is invalid or the main directory test
		 * fails.
		 */
		void onErrorLoading();

		void onOutdated();
	}

	/**
	 * Each constant carries the token used in a config header. parse compares the header's type
	 * text with this name field, not with the enum constant's name, so [percentage : Volume] gives
	 * PERCENT.
	 */
	public enum LiveButtonType {
		ON_OFF("onoff"),
		PERCENT("percentage"),
		SECTION("section"), UNKNOWN("unknown"), OPTION("option"), SLIDER("slider"), TEXTFIELD("textfield"), KEYPAD("keypad"), ACTION("action");


		public String name;


		LiveButtonType(String name) {
			this.name = name;
		}
	}


	//Inner class for button schemes
	public class ButtonScheme implements LiveButtonsPortHandler.LiveButtonsPortHandlerListener {

		/**
		 * Holds the list passed in, not a copy. parse has read it by the time the constructor
		 * returns.
		 */
		private List<String> schemeLines = new ArrayList<>();


		private String title;
		private LiveButtonType type = LiveButtonType.UNKNOWN;
		/**
		 * Script paths, run with ". " in front. For example, get:/g.sh becomes the command ".
		 * /g.sh".
		 */
		private String pwdGet;
		private String pwdOn;
		private String pwdOff;
		private String pwdSet;
		private String pwdDo;
		/**
		 * Stay null when absent or not a whole number. Integer.parseInt does not trim, so "min: 5"
		 * is logged and ignored, while "min:5" gives 5.
		 */
		private Integer min;
		private Integer max;
		private List<String> options = new ArrayList<>();

		/**
		 * Seconds between refreshes for polling types. Double.parseDouble ignores surrounding
		 * spaces, so "poll: 2.5" works; a bad value keeps 3.0.
		 */
		private Double poll = 3.0;

		private LiveButtonsPortHandler portHandler;
		private LiveButtonsPortHandler logPortHandler;
		private LiveButtonsLogDialog logDialog;
		/**
		 * Set on the first update or the first failure, so pollAction is started at most once per
		 * scheme.
		 */
		private boolean portHandlerInitiated;
		/**
		 * Set to null by close; pollAction checks closed before using it.
		 */
		private Handler viewHandler = new Handler(Looper.getMainLooper());
		View control;
		private boolean closed;

		public LiveButtonsPortHandler getPortHandler() {
			return portHandler;
		}

		/**
		 * Parses at once, so the fields are ready before render is called.
		 */
		public ButtonScheme(List<String> lines) {
			schemeLines = lines;
			parse();
		}


		/**
		 * The first line is the header and later lines are key:value pairs. Example: "[slider :
		 * Volume]" becomes "slider : Volume", split into "slider " and " Volume", giving type
		 * SLIDER and title "Volume". A header without a colon leaves type UNKNOWN and title null.
		 */
		private void parse() {
			try {


				for (int i = 0; i < schemeLines.size(); i++) {

					String line = schemeLines.get(i);

					//In case of the first line it should be the header [onoff : test1]
					if (i == 0) {

						line = line.replace("[", "");
						line = line.replace("]", "");
						String[] values = line.split(":");

						if (values.length > 1) {

							title = values[1].trim();

							String typeName = values[0].trim();

							for (LiveButtonType buttonType : LiveButtonType.values()) {
								if (typeName.equals(buttonType.name)) {

									type = buttonType;
									break;
								}
							}
						}

					}
					else {

						// A section takes no settings, so any lines after its header are skipped.
						if (type.equals(LiveButtonType.SECTION)) {
							break;
						}

						String[] values = line.split(":");
						// Only lines with exactly one colon count, so a value containing a colon
						// is ignored. Keys must match exactly, and values are kept untrimmed.
						if (values.length == 2) {

							if (values[0].equals("on")) {

								pwdOn = values[1];
							}
							else if (values[0].equals("off")) {

								pwdOff = values[1];

							}
							else if (values[0].equals("get")) {

								pwdGet = values[1];
							}
							else if (values[0].equals("do")) {

								pwdDo = values[1];
							}
							else if (values[0].equals("set")) {

								pwdSet = values[1];
							}
							else if (values[0].equals("min")) {

								try {
									min = Integer.parseInt(values[1]);
								}
								catch (NumberFormatException e) {
									Log.e(this.getClass().getName(), e.toString());
								}
							}
							else if (values[0].equals("max")) {

								try {
									max = Integer.parseInt(values[1]);
								}
								catch (NumberFormatException e) {
									Log.e(this.getClass().getName(), e.toString());
								}
							}
							else if (values[0].equals("options")) {

								// "options:a, b,c" adds a, b and c. Several options lines append
								// to the same list.
								String[] optionValues = values[1].split(",");
								for (String option : optionValues) {
									options.add(option.trim());
								}
							}
							else if (values[0].equals("poll")) {

								try {
									poll = Double.parseDouble(values[1]);
								}
								catch (NumberFormatException e) {
									Log.e(this.getClass().getName(), e.toString());
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Any other exception stops parsing at that line and keeps the fields set so far.
				Log.e(this.getClass().getName(), e.toString());
			}
		}

		//Make polling view update with the period set in configuration script
		private void pollAction() {

			// closed is checked first because close also sets viewHandler to null, and a callback
			// already queued still runs.
			if (closed) {
				return;
			}

			if (!isPaused) {

				portHandler.refresh();
			}
			// The period keeps its fraction: poll 2.5 gives 2500 ms and 0.5 gives 500 ms.
			// Polling keeps rescheduling while paused but skips the refresh.
			viewHandler.postDelayed(this::pollAction, (long) (poll * 1000));
		}


		private void close() {
			closed = true;
			viewHandler = null;
			if (portHandler != null) {
				portHandler.close();
			}
		}

		/**
		 * Builds the view for the scheme's type and, for every type except SECTION and UNKNOWN, a
		 * port handler that runs the script. For UNKNOWN no view is built, and control is returned
		 * as it was, null on a first call.
		 */
		public View render(Context context) {

			if (LiveButtonType.ON_OFF.equals(type)) {

				LiveButtonOnOff buttonView = new LiveButtonOnOff(context, this);
				buttonView.setTitle(title);
				control = buttonView;
				// The callback reads the portHandler field when tapped, by which time render has
				// created it below.
				buttonView.setOnSwitch(() -> {

					String command;
					// wasIntentOn records the state the user chose, so updateOnOffWithOutput can
					// show that state when the script reports success.
					if (!buttonView.getSwitchState()) {

						wasIntentOn = false;
						command = ". " + getPwdOff();

					}
					else {

						wasIntentOn = true;
						command = ". " + getPwdOn();
					}

					// The on or off command runs once; updateOnOffWithOutput sets the command back
					// to the get script.
					portHandler.setCommand(command);
					portHandler.refresh();
				});
			}
			else if (LiveButtonType.PERCENT.equals(type)) {
				LiveButtonPercent buttonView = new LiveButtonPercent(context, this);
				buttonView.setTitle(title);
				control = buttonView;
			}
			else if (LiveButtonType.TEXTFIELD.equals(type)) {
				LiveButtonTextfield buttonView = new LiveButtonTextfield(context, this);
				buttonView.setTitle(title);
				control = buttonView;
			}
			else if (LiveButtonType.KEYPAD.equals(type)) {
				LiveButtonKeypad buttonView = new LiveButtonKeypad(context, this);
				buttonView.setTitle(title);

				control = buttonView;
			}
			else if (LiveButtonType.ACTION.equals(type)) {
				LiveButtonAction buttonView = new LiveButtonAction(context, this);
				buttonView.setTitle(title);

				control = buttonView;
				buttonView.setOnTouchAction(() -> {

					// ACTION turns catching on at the tap; the other polled types turn it on when
					// their port handler is made.
					portHandler.setStartCatching(true);
					portHandler.setCommand(". " + getPwdDo());
					portHandler.refresh();
				});
			}
			else if (LiveButtonType.OPTION.equals(type)) {
				LiveButtonOption buttonView = new LiveButtonOption(context, this);
				buttonView.setTitle(title);
				control = buttonView;
				buttonView.setOnTouchAction(() -> {
					portHandler.setCommand(". " + getPwdGet());
					portHandler.refresh();
				});
			}
			else if (LiveButtonType.SLIDER.equals(type)) {
				LiveButtonSlider buttonView = new LiveButtonSlider(context, this);
				buttonView.setTitle(title);
				control = buttonView;
				buttonView.setOnChangeAction(sliderValue -> {
					// Example: set path /v.sh and slider value 40 give the command . /v.sh "40".
					portHandler.setCommand(". " + getPwdSet() + " \"" + sliderValue + "\"");
					portHandler.refresh();
					buttonView.trackButtonEvent(activity, KEEN_EVENT_BUTTON_TYPE_TAPPED);
				});
			}
			else if (LiveButtonType.SECTION.equals(type)) {
				LayoutInflater mInflater = LayoutInflater.from(context);
				View rootView = mInflater.inflate(R.layout.control_lb_section, null);
				TextView sectionTitle = rootView.findViewById(R.id.sectionTitle);
				sectionTitle.setText(title);

				control = rootView;
			}

			if (!LiveButtonType.SECTION.equals(type) && !LiveButtonType.UNKNOWN.equals(type)) {
				// ACTION and KEYPAD start with the do script, every other type with the get
				// script.
				portHandler = new LiveButtonsPortHandler(this, context, shellService, device, ". " + ((LiveButtonType.ACTION.equals(type) || LiveButtonType.KEYPAD.equals(type)) ? getPwdDo() : getPwdGet()));
				if (!LiveButtonType.ACTION.equals(type) && !LiveButtonType.KEYPAD.equals(type)) {
					portHandler.setStartCatching(true);
				}
				// The task is created and executed from a runnable posted to the main looper.
				// openPort runs in its doInBackground.
				new Handler(Looper.getMainLooper()).post(() -> {
					new FastAsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							portHandler.openPort();
							return null;
						}

					}.execute();
				});
			}

			return control;
		}

		public String getTitle() {
			return title;
		}

		public LiveButtonType getType() {
			return type;
		}

		public String getPwdGet() {
			return pwdGet;
		}

		public String getPwdOn() {
			return pwdOn;
		}

		public String getPwdOff() {
			return pwdOff;
		}

		public String getPwdDo() {
			return pwdDo;
		}

		public Double getPoll() {
			return poll;
		}

		public String getPwdSet() {
			return pwdSet;
		}

		public List<String> getOptions() {
			return options;
		}

		public Integer getMin() {
			return min;
		}

		public Integer getMax() {
			return max;
		}

		/**
		 * Null until the switch is first used. The switch callback is its only writer, so
		 * afterwards it is always true or false.
		 */
		private Boolean wasIntentOn;


		//Take response string and convert it to ButtonResponse - check that it is correct
		private ButtonResponse createResponse(String commandOutput, LiveButtonType liveButtonType) {
			// Returns null when the text is not a well-formed reply, which the update methods
			// report as wrong output.
			ButtonResponse response = new ButtonResponse();

			if (response.peelResponse(commandOutput, liveButtonType)) {
				return response;
			}

			return null;
		}

		//Proccess output from button of type ON_OFF
		private void updateOnOffWithOutput(ButtonResponse response) {
			// Whatever command ran, the next refresh reads the state again with the get script.
			portHandler.setCommand(". " + getPwdGet());
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonOnOff buttonView = (LiveButtonOnOff) control;


				buttonView.setLoading(false);

				//If there was a response != null
				if (response != null) {

					//If there is no intent
					if (wasIntentOn == null) {

						// With the switch not yet used, the state comes from the value: intValue 1
						// means on, so 1.0 and 1.5 both show on, while 0 or a missing value shows
						// off.
						if (response.isSuccess) {

							if (response.value != null && response.value.intValue() == 1) {
								buttonView.setOn(true);
							}
							else {

								buttonView.setOn(false);
							}
						}
						else {

							buttonView.setOn(false);

							if (!Strings.isNullOrEmpty(response.message)) {

								buttonView.flashError(response.message, true);
							}
						}
					}
					//If there is an intent and we switched buttons
					else {

						// After a switch, success shows the state the user chose and ignores the
						// value. A failure leaves the switch as it is and only flashes the
						// message.
						if (response.isSuccess) {
							if (wasIntentOn == true) {
								buttonView.setOn(true);
							}
							else {
								buttonView.setOn(false);
							}
						}
						else {

							if (!Strings.isNullOrEmpty(response.message)) {
								buttonView.flashError(response.message, true);
							}
						}
					}

				}
				else {

					// A null response means the output did not parse.
					buttonView.trackButtonEvent(activity, KEEN_EVENT_WRONG_RESPONSE_FORMAT_ERROR);
					buttonView.flashError(buttonView.getContext().getString(R.string.lb_error_wrong_output), true);
				}


			});
		}

		//Proccess output from button of type SLIDER
		private void updateSlider(ButtonResponse response) {

			// As with on/off, the set command is replaced by get for the next refresh.
			portHandler.setCommand(". " + getPwdGet());
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonSlider buttonView = (LiveButtonSlider) control;

				buttonView.setResponse(response, activity);
			});

		}

		//Proccess output from button of type PERCENT
		private void updatePercentButton(ButtonResponse response) {
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonPercent buttonView = (LiveButtonPercent) control;

				if (response != null) {

					// A success without a value leaves the view unchanged, and so does a failure
					// without a message.
					if (response.isSuccess && response.value != null) {

						buttonView.setLoading(false);
						buttonView.setPercent(response.value);

					}

					if (!response.isSuccess && !Strings.isNullOrEmpty(response.message)) {

						buttonView.flashError(response.message, true);
					}
				}
				else {
					buttonView.trackButtonEvent(activity, KEEN_EVENT_WRONG_RESPONSE_FORMAT_ERROR);
					buttonView.flashError(buttonView.getContext().getString(R.string.lb_error_wrong_output), true);
				}
			});
		}

		//Proccess output from button of type TEXTFIELD
		private void updateTextfieldButton(ButtonResponse response) {
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonTextfield buttonView = (LiveButtonTextfield) control;

				buttonView.setResult(response, activity);
			});
		}

		//Proccess output from button of type OPTION
		private void updateOptionButton(ButtonResponse response) {

			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonOption buttonView = (LiveButtonOption) control;

				buttonView.setResponse(response, activity);
			});
		}

		//Proccess output from button of type KEYPAD
		private void updateKeypadButton(ButtonResponse response) {
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonKeypad buttonView = (LiveButtonKeypad) control;

				buttonView.setResult(response);
			});
		}

		//Proccess output from button of type ACTION
		private void updateActionWithOutput(ButtonResponse response) {

			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonAction buttonView = (LiveButtonAction) control;

				buttonView.setResult(response);
			});
		}

		//Proccess any output from button
		@Override
		public void onPortHandlerUpdate(final LiveButtonsPortHandler buttonsPortHandler, String value) {


			// response is null for malformed output. It is still passed to the type's update
			// method below, except for log replies.
			final ButtonResponse response = createResponse(value, type);

			//Mark initial polling has beeen finished
			//In case of buttons with polling, it sets new poll with specified period
			if (((LiveButtonType.PERCENT.equals(type) || LiveButtonType.TEXTFIELD.equals(type))) && !portHandlerInitiated) {
				portHandlerInitiated = true;
				pollAction();
			}

			// Log replies go to a dialog that is made on first use and forgotten on dismiss; they
			// never update the button view.
			if (response != null && response.isLog) {
				logPortHandler = portHandler;
				new Handler(Looper.getMainLooper()).post(() -> {
					if (logDialog == null) {

						logDialog = new LiveButtonsLogDialog(activity, getTitle());
						logDialog.setOnDismissListener(dialog -> logDialog = null);
						logDialog.show();
					}
					logDialog.addLogMessage(response);
				});
			}
			else {

				// True only after this scheme has seen a log reply: logPortHandler is only ever
				// set to portHandler, and it stays null until then.
				if (logPortHandler == portHandler) {
					if (response != null && !response.isLog) {
						// posted after the log's own posts, which make the dialog
						new Handler(Looper.getMainLooper()).post(() -> {
							if (logDialog != null) {
								logDialog.setSuccess(response.isSuccess);
							}
						});
					}
				}


				if (LiveButtonType.PERCENT.equals(type)) {
					updatePercentButton(response);
				}
				else if (LiveButtonType.ON_OFF.equals(type)) {
					updateOnOffWithOutput(response);
				}
				else if (LiveButtonType.ACTION.equals(type)) {
					updateActionWithOutput(response);
				}
				else if (LiveButtonType.OPTION.equals(type)) {
					updateOptionButton(response);
				}
				else if (LiveButtonType.SLIDER.equals(type)) {
					updateSlider(response);
				}
				else if (LiveButtonType.TEXTFIELD.equals(type)) {
					updateTextfieldButton(response);
				}
				else if (LiveButtonType.KEYPAD.equals(type)) {

					updateKeypadButton(response);
				}

			}
		}

		/**
		 * Both path callbacks post to the main thread and cast control to LiveButtonAbstract
		 * before flashing the error.
		 */
		@Override
		public void onWrongPath(LiveButtonsPortHandler buttonsPortHandler) {
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonAbstract button = (LiveButtonAbstract) control;
				button.flashError(button.getContext().getString(R.string.lb_button_error_script_location_incorrect), true);
			});
		}

		@Override
		public void onInvalidCharacterInPath(LiveButtonsPortHandler buttonsPortHandler) {
			new Handler(Looper.getMainLooper()).post(() -> {
				LiveButtonAbstract button = (LiveButtonAbstract) control;
				button.flashError(button.getContext().getString(R.string.lb_button_error_path_wrong_chars), false);
			});
		}

		/**
		 * Unlike the path callbacks, this one flashes on the calling thread, and it checks
		 * control's type first.
		 */
		@Override
		public void onTimeout(LiveButtonsPortHandler portHandler) {

			if (control != null && control instanceof LiveButtonAbstract) {

				((LiveButtonAbstract) control).flashError(control.getContext().getString(R.string.lb_button_timeout), true);
			}

		}

		/**
		 * A failed first open still starts polling for PERCENT and TEXTFIELD. Setting the flag
		 * also keeps a later update from starting a second loop.
		 */
		@Override
		public void onPortHandlerFail(LiveButtonsPortHandler portHandler) {

			if (!portHandlerInitiated) {
				portHandlerInitiated = true;
				if (LiveButtonType.PERCENT.equals(type) || LiveButtonType.TEXTFIELD.equals(type)) {
					pollAction();
				}
				else if (LiveButtonType.ON_OFF.equals(type)) {
				}
			}
		}


		/**
		 * One script reply: a status, an optional number or message, and whether it is a log line.
		 */
		public class ButtonResponse {


			public Double value;
			public boolean isSuccess;
			public boolean isLog;
			public String message;


			/**
			 * Accepts only text wrapped in [[[ and ]]] with at most one colon inside. Examples:
			 * "[[[ReturnOK:42]]]" for PERCENT gives isSuccess true and value 42.0.
			 * "[[[ReturnError:disk full]]]" gives isSuccess false and message "disk full".
			 * "[[[LogMessage:a:b]]]" has three parts and is rejected.
			 */
			public boolean peelResponse(String response, LiveButtonsCommandHandler.LiveButtonType type) {
				response = response.trim();

				if (response.startsWith(RESPONSE_BRACKET_LEFT) && response.endsWith(RESPONSE_BRACKET_RIGHT)) {

					// replace removes every occurrence of the markers, not just the outer pair.
					response = response.replace(RESPONSE_BRACKET_LEFT, "");
					response = response.replace(RESPONSE_BRACKET_RIGHT, "");
					response = response.trim();

					String parts[] = response.split(":");

					//Only a status, optionally followed by a single value, is accepted
					if (parts.length == 1 || parts.length == 2) {


						//Peel ReturnOK
						if (parts[0].equals(RESPONSE_OK)) {
							isSuccess = true;
							if (parts.length == 2) {
								// The value is parsed as a number only for PERCENT, ON_OFF and
								// SLIDER, and a non-number there rejects the whole reply. OPTION
								// and TEXTFIELD keep it as text, and other types drop it.
								if (LiveButtonType.PERCENT.equals(type) || LiveButtonType.ON_OFF.equals(type) || LiveButtonType.SLIDER.equals(type)) {

									try {

										value = Double.parseDouble(parts[1].trim());
									}
									catch (Exception e) {
										Log.e(this.getClass().getName(), e.toString());

										return false;
									}
								}
								else if (LiveButtonType.OPTION.equals(type)) {
									message = parts[1].trim();
								}
								else if (LiveButtonType.TEXTFIELD.equals(type)) {
									message = parts[1].trim();
								}
							}
						}
						//Peel ReturnError
						else if (parts[0].equals(RESPONSE_ERROR)) {
							isSuccess = false;
							if (parts.length == 2) {
								message = parts[1].trim();
							}
						}
						else if (parts[0].equals(RESPONSE_LOG)) {
							isLog = true;
							if (parts.length == 2) {
								message = parts[1].trim();
							}
						}


						// A status matching none of the three markers still returns true, with
						// isSuccess false and message null. parts[0] is not trimmed, so "ReturnOK
						// : 5" ends up here.
						return true;
					}

				}

				return false;

			}
		}
	}

}

package se.dalnetro.mymmxtc.base;

import java.util.List;

/**
 * This class manages functions inside the call log, such as saving, loading, resetting, etc.
 */
public class CallHistory {
	
	private static CallLogItem callLog = null;
	private static CallLogItem previousCallLog = null;

	/*==============================================
	 * Methods for temporary call log.
	 *===============================================
	 */
	public static void newCallLog(int direction, String displayAddress, String sipAddress) {
		callLog = new CallLogItem(direction, displayAddress, sipAddress);
		callLog.setStartTime(System.currentTimeMillis());
	}
	
	public static void setCallAnswered() {
		if (callLog != null) {
			callLog.setAnswered(true);
		}
	}
	
	public static void clearCallLog() {
		if (callLog != null) {
			final Core core = Core.getInstance();
			// Is the call incoming and not answered? The pattern for showing a missed call.
			if ((callLog.getDirection() == CallLogItem.DIRECTION_INCOMING) && !callLog.isAnswered()) {
				// The direction is overwritten, so a missed call no longer counts as
				// DIRECTION_INCOMING in the history.
				callLog.setDirection(CallLogItem.MISSED_CALL);
				core.setHaveMissedCalls(true);
				// The tab icons are refreshed through the UI handler rather than directly.
				core.getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						core.updateMainTabIcons();
					}
				});
			}
			callLog.setStopTime(System.currentTimeMillis());
			// If text saving is allowed, the received and sent text is stored with the call.
			if (core.isAllowedToSaveText()) {
				// Was something received?
				if (!core.getCurrentReceivedChat().isEmpty()) {
					callLog.setIncomingText(core.getCurrentReceivedChat());
				}
				// Was something sent?
				if (!core.getCurrentSentChat().isEmpty()) {
					callLog.setOutgoingText(core.getCurrentSentChat());
				}
			}
			List<CallLogItem> callLogList = core.getCallHistoryList();
			// Add the call to the history.
			callLogList.add(0, callLog);
			// Only keep a certain amount of calls. 
			while (callLogList.size() > 30) {
				callLogList.remove(30);
			}
			save();
			// After this, setCallAnswered and clearCallLog do nothing until newCallLog starts
			// another entry.
			previousCallLog = callLog;
			callLog = null;
		}
	}
	
	public static CallLogItem getPreviousCallLog() {
		return previousCallLog;
	}
	
	/*=======================================================
	 * Methods for saving and loading call log list to disk.
	 *=======================================================
	 */
	public static void save() {
		new ArraySerializer<CallLogItem>().save("myMMXtcCallHistory", Core.getInstance().getCallHistoryList());
	}
	
	public static void load() {
		List<CallLogItem> callLog = new ArraySerializer<CallLogItem>().load("myMMXtcCallHistory");
		Core core = Core.getInstance();
		// The shared list is cleared and refilled in place. An unreadable file leaves it empty.
		core.getCallHistoryList().clear();
		core.getCallHistoryList().addAll(callLog);
		core.setHaveMissedCalls(haveMissedCalls());
	}
	
	/*========================================
	 * Misc. methods.
	 *=========================================
	 */
	
	/** Checks if we have an uncleared missed call or not. */
	public static boolean haveMissedCalls() {
		boolean ret = false;
		Core core = Core.getInstance();
		for (CallLogItem log : core.getCallHistoryList()) {
			// Only missed calls not yet marked with clear() count.
			if ((log.getDirection() == CallLogItem.MISSED_CALL) && !log.isCleared()) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/** Clears all entries in the call history list. **/
	public static void clearAll() {
		Core core = Core.getInstance();
		core.getCallHistoryList().clear();
		save();
		core.setHaveMissedCalls(false);
		core.updateMainTabIcons();
	}
	
	/** Clears all missed calls in the call history list. */
	public static void clearMissedCalls() {
		boolean save = false;
		Core core = Core.getInstance();
		for (CallLogItem log : core.getCallHistoryList()) {
			if (log.getDirection() == CallLogItem.MISSED_CALL) {
				if (!log.isCleared()) {
					log.clear();
					save = true;
				}
			}
		}
		if (save) {
			save();
		}
		// The flag is reset even when no entry changed.
		core.setHaveMissedCalls(false);
	}
}

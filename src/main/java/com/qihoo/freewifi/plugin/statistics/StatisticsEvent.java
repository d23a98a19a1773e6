package com.qihoo.freewifi.plugin.statistics;

import com.qihoo.freewifi.plugin.Constants;

import org.json.JSONObject;

/**
 * One statistics row, as stored by Collect and uploaded by StatisticsUtil.
 */
public class StatisticsEvent {

	/** Row id in the database; 0 for an event not read from it. */
	private int id;
	/**
	 * Kind of data: "10" events, "11" security probes, "12" popup test events, "13" portal check,
	 * "15" collected APs. Only kinds in the server's "trace" list are stored.
	 */
	private String src;
	/** Id of this event, from Collect.generateId. */
	private String tid;
	private String qid;
	private String key;
	private String result = "";
	private String starttime;
	private String endtime;
	/** JSON text of the event's parameters, "" when there are none. */
	private String param = "";

	/** A new event at time (ms), under the current Constants.QID. */
	public StatisticsEvent(String src, String key, long time, String tid) {
		this.src = src;
		this.key = key;
		this.tid = tid;
		this.qid = Constants.QID;
		this.starttime = String.valueOf(time);
		this.endtime = this.starttime;
	}

	/** An event read back from the database. */
	public StatisticsEvent(int id, String src, String tid, String qid, String key, String result,
			String starttime, String endtime, String param) {
		this.id = id;
		this.src = src;
		this.tid = tid;
		this.qid = qid;
		this.key = key;
		this.result = result;
		this.starttime = starttime;
		this.endtime = endtime;
		this.param = param;
	}

	public void setParam(JSONObject json) {
		param = json == null ? "" : json.toString();
	}

	public int getId() {
		return id;
	}

	public String getSrc() {
		return src;
	}

	public String getTid() {
		return tid;
	}

	public String getQid() {
		return qid;
	}

	public String getKey() {
		return key;
	}

	public String getResult() {
		return result;
	}

	public String getStarttime() {
		return starttime;
	}

	public String getEndtime() {
		return endtime;
	}

	public String getParam() {
		return param;
	}

	@Override
	public String toString() {
		return "{id:" + id + ", src:" + src + ", tid:" + tid + ", qid:" + qid + ", key:" + key
				+ ", result:" + result + ", stime:" + starttime + ", etime:" + endtime
				+ ", param:" + param + "}";
	}
}

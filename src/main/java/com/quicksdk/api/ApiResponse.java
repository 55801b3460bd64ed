package com.quicksdk.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API应答
 */
public final class ApiResponse {
	/**
	 * 错误信息
	 */
	private JSONObject error;
	/**
	 * 数据
	 */
	private Object data;
	/**
	 * 是否成功
	 */
	private boolean success;

	/**
	 * 创建空应答
	 */
	public ApiResponse() {
	}

	/**
	 * 根据http应答创建
	 * 
	 * @param response
	 *            http应答
	 * @throws Exception
	 *             异常
	 */
	public ApiResponse(HttpResponse response) throws Exception {
		this(response.toJsonObject());
	}

	/**
	 * @param data
	 *            data to set
	 */
	private void setData(Object data) {
		this.data = data;
	}

	/**
	 * @param error
	 *            error to set
	 */
	private void setError(JSONObject error) {
		this.error = error;
	}

	/**
	 * @param success
	 *            success to set
	 */
	private void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * 解析JSON
	 * 
	 * @param json
	 *            JSON对象
	 * @throws Exception
	 *             异常
	 */
	private void parse(JSONObject json) throws Exception {
		try {
			this.success = json.getBoolean("result");
		} catch (JSONException e) {
			throw new Exception(e.getMessage() + ":" + json.toString(), e);
		}
		try {
			this.error = json.getJSONObject("error");
		} catch (Exception e) {
		}
		try {
			JSONArray arr = json.getJSONArray("data");
			this.data = arr;
		} catch (Exception e) {
			try {
				JSONObject obj;
				obj = json.getJSONObject("data");
				this.data = obj;
			} catch (Exception e2) {
				try {
					String s = json.getString("data");
					this.data = s;
				} catch (Exception e3) {
					Log.e("quicksdk net", "can not get data from json result.");
				}
			}
		}
	}

	/**
	 * 构造方法
	 * 
	 * @param json
	 *            JSON对象
	 * @throws Exception
	 *             异常
	 */
	private ApiResponse(JSONObject json) throws Exception {
		parse(json);
	}

	/**
	 * 构造方法
	 * 
	 * @param success
	 *            是否成功
	 * @param error
	 *            错误
	 * @param data
	 *            数据
	 */
	private ApiResponse(boolean success, JSONObject error, Object data) {
		setSuccess(success);
		setError(error);
		setData(data);
	}

	/**
	 * @return the error
	 */
	public final JSONObject getError() {
		return error;
	}

	/**
	 * @return the data
	 */
	public final Object getData() {
		return data;
	}

	/**
	 * @return the success
	 */
	public final boolean isSuccess() {
		return success;
	}
}

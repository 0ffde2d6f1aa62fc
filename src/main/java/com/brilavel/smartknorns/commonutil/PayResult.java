/*
 * Splits a raw payment result on semicolons and keeps the braced values of resultStatus and
 * result. Either stays "" when absent or malformed.
 */
package com.brilavel.smartknorns.commonutil;

/**
 * 支付宝支付结果：解析"resultStatus={9000};memo={...};result={...}"
 * resultStatus 9000成功，8000处理中，其他失败(6001用户取消)
 */
public class PayResult {

	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String item : rawResult.split(";")) {
			if (!item.contains("={") || !item.endsWith("}")) {
				continue;
			}
			String value = item.substring(item.indexOf("={") + 2, item.length() - 1);
			// resultStatus must be tested first because it also starts with "result". A memo item
			// matches neither branch.
			if (item.startsWith("resultStatus")) {
				resultStatus = value;
			} else if (item.startsWith("result")) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}

package com.privotec.publishingsdk.core;

public interface Connector {
	boolean startDownload(String url, String destinationDir, boolean shouldVerifyCertificate);

	ConnectorStatus getStatus();

	int getDownloadPercentage();
}

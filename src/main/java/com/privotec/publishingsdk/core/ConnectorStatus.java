package com.privotec.publishingsdk.core;

public enum ConnectorStatus {
	NotInitialized,
	Ready,
	Failed
}

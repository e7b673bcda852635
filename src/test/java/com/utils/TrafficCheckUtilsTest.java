package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrarex.RateFlowSet;
import com.syrarex.event.TrafficCheckCompletedEvent;
import com.syrarex.event.TrafficCheckCompletedEvent.TrafficCheckStatus;
import com.syrarex.ui.TrafficTestSupport;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The SMS check's rules: reply parsing, missing figures and a reply it can't read. */
@RunWith(RobolectricTestRunner.class)
public class TrafficCheckUtilsTest {

	@Test
	public void repliesAreReadByTheirPatternsThenByKeywords() {
		// {total, remaining, used} MB, each pattern kind of SmsRegulars in turn
		assertArrayEquals(new int[] { 1524, 1224, 300 }, RateFlowSet.getFlowDetail(
				"国内流量共1024MB，已用200MB，剩余824MB；省内流量共500MB，已用100MB，剩余400MB。"));
		assertArrayEquals(new int[] { 1536, 0, 351 }, RateFlowSet.getFlowDetail(
				"套餐流量共1024MB,已使用300.6MB；闲时流量共512MB,已用50MB"));
		assertArrayEquals(new int[] { 1024, 824, 200 }, RateFlowSet.getFlowDetail(
				"您当月套餐内数据流量共有1024.00MB，已使用200.00MB，剩余824.00MB。"));
		assertArrayEquals(new int[] { 0, 700, 300 }, RateFlowSet.getFlowDetail(
				"截至目前您已使用300M，剩余700M。"));
		assertArrayEquals(new int[] { 2048, 1500, 0 }, RateFlowSet.getFlowDetail(
				"国内流量2048M，剩余流量：1499.5M"));
		assertArrayEquals(new int[] { 0, 0, 0 }, RateFlowSet.getFlowDetail("您的话费余额为12.5元"));
	}

	@Test
	public void missingFiguresAreFilledFromTheOthers() {
		assertArrayEquals(new int[] { 1000, 700, 300 }, TrafficCheckUtils.completeResult(new int[] { 0, 700, 300 }));
		assertArrayEquals(new int[] { 2048, 1500, 548 }, TrafficCheckUtils.completeResult(new int[] { 2048, 1500, 0 }));
		assertArrayEquals(new int[] { 1536, 1185, 351 }, TrafficCheckUtils.completeResult(new int[] { 1536, 0, 351 }));
		assertNull(TrafficCheckUtils.completeResult(new int[] { 0, 0, 0 }));
	}

	public static class Events {
		final List<TrafficCheckStatus> seen = new ArrayList<TrafficCheckStatus>();

		public void onEvent(TrafficCheckCompletedEvent e) {
			seen.add(e.mStatus);
		}
	}

	@Test
	public void aReplyWithoutFiguresFailsTheCheck() {
		TrafficTestSupport.installInbox().receive("10010", "您好，您的话费余额为12.5元。");
		Events events = new Events();
		EventBus.getDefault().register(events);
		try {
			TrafficCheckUtils.startChecking(RuntimeEnvironment.getApplication(), "10010");
		} finally {
			EventBus.getDefault().unregister(events);
		}
		assertEquals(2, events.seen.size());
		assertEquals(TrafficCheckStatus.RECEIVE_SUCC, events.seen.get(0));
		assertEquals(TrafficCheckStatus.FAILED, events.seen.get(1));
	}
}

/*
 * Checks that JsonUtil's writers and readers agree for each response type: donations,
 * volunteering, order forms, surveys, group meetings and individual meetings. Each test builds
 * model objects the way a reply screen fills them, writes the response and parses it back. Where a
 * summary parser exists, it is fed a hand-written summary and its per-item results are checked by
 * position. The tests share no state, and each needs Robolectric only because the org.json classes
 * come from the Android runtime.
 */
package com.bralara.classmessenger.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.io.model.VolunteerItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A member's response written by JsonUtil is read back unchanged by the reply/detail screens'
 * parsers and by the summary screens (which look for "q" at the item's index), and a summary in
 * the server's format (see json-formats) is read by the parse*Summary methods.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

	@Test
	public void donate() throws Exception {
		// Three definition items: Plates has no quantity, and Cups carries an extra "stop" field.
		JSONArray definition = new JSONArray("[{\"i\":\"Cups\",\"q\":\"10\",\"stop\":1},{\"i\":\"Plates\"},{\"i\":\"Juice\",\"q\":\"5\"}]");
		ArrayList<DonateItem> items = new ArrayList<>();
		for (int i = 0; i < definition.length(); i++) items.add(new DonateItem(definition.getJSONObject(i), false));
		// Only Cups and Juice are picked, which leaves Plates unselected in the middle. This shows
		// that unpicked items keep their place.
		items.get(0).itemSelected = true;
		items.get(0).itemQuantityDonating = "3";
		items.get(2).itemSelected = true;
		items.get(2).itemQuantityDonating = "1";
		// A donation the member typed in, passed separately from the definition items.
		DonateItem napkins = new DonateItem();
		napkins.itemText = "Napkins";
		napkins.itemQuantityDonating = "2";
		String response = JsonUtil.getJSONObjectFromDonatedItems(items, new ArrayList<>(Arrays.asList(napkins))).toString();

		ArrayList<DonateItem> donated = new ArrayList<>();
		ArrayList<DonateItem> entered = new ArrayList<>();
		// Parsing fills one entry per definition item, so 3 entries including the unpicked Plates.
		// The member's own items go to the second list.
		JsonUtil.parseJSONDonateItemsDonated(response, donated, entered);
		assertEquals(3, donated.size());
		assertTrue(donated.get(0).itemSelected && donated.get(2).itemSelected && !donated.get(1).itemSelected);
		assertEquals("3", donated.get(0).itemQuantityDonating);
		assertEquals("Napkins", entered.get(0).itemText);
		assertEquals("2", entered.get(0).itemQuantityDonating);
		JSONArray byIndex = new JSONObject(response).getJSONArray("items");
		// The written "items" array keeps the definition's indexes. Picked Juice at index 2 has
		// "q", and unpicked Plates at index 1 has none.
		assertTrue(byIndex.getJSONObject(2).has("q") && !byIndex.getJSONObject(1).has("q"));

		ArrayList<DonateItem> summary = new ArrayList<>();
		JsonUtil.parseJSONDonateSummary("{\"items\":[{\"q\":3},{\"q\":0},{\"q\":1}],\"custom\":[{\"i\":\"Napkins\",\"q\":\"2\",\"senderid\":\"7\"}]}", summary);
		// The summary gives the three definition items first, in order, then the custom ones. The
		// numeric q 3 reads back as the string "3", and the custom q "2" is fourth.
		assertEquals(Arrays.asList("3", "0", "1", "2"), Arrays.asList(summary.get(0).itemSummary, summary.get(1).itemSummary, summary.get(2).itemSummary, summary.get(3).itemSummary));
		assertTrue(summary.get(3).memberCreatedItem);
		// The custom row is marked as created by a member and keeps the sender id from "senderid".
		assertEquals("7", summary.get(3).senderID);
	}

	@Test
	public void volunteer() throws Exception {
		// Three blank items with only the middle one selected. The check below shows that
		// selection survives at its index.
		ArrayList<VolunteerItem> items = new ArrayList<>(Arrays.asList(new VolunteerItem(), new VolunteerItem(), new VolunteerItem()));
		items.get(1).itemSelected = true;
		String response = JsonUtil.getJSONObjectFromVolunteerPositionsSelected(items).toString();

		ArrayList<VolunteerItem> selected = new ArrayList<>();
		JsonUtil.parseJSONVolunteerPositionsSelected(response, selected);
		assertEquals(3, selected.size());
		assertTrue(selected.get(1).itemSelected && !selected.get(0).itemSelected && !selected.get(2).itemSelected);
		assertTrue(new JSONObject(response).getJSONArray("items").getJSONObject(1).has("q"));

		ArrayList<VolunteerItem> summary = new ArrayList<>();
		// One summary entry per item, in order, so index 1 carries the count 2 as "2".
		JsonUtil.parseJSONVolunteerSummary("{\"items\":[{\"q\":0},{\"q\":2},{\"q\":1}]}", summary);
		assertEquals("2", summary.get(1).itemSummary);
		assertEquals(3, summary.size());
	}

	@Test
	public void orderForm() throws Exception {
		ArrayList<OrderFormItem> items = new ArrayList<>(Arrays.asList(
				new OrderFormItem(new JSONObject("{\"i\":\"Shirt\",\"p\":\"12\"}"), false),
				new OrderFormItem(new JSONObject("{\"i\":\"Cap\"}"), false)));
		items.get(0).itemSelected = true;
		items.get(0).itemQuantity = "4";
		items.get(0).itemDetails = "size M";
		// An item of the member's own, written next to the definition items and flagged as
		// member-created once parsed back.
		OrderFormItem own = new OrderFormItem();
		own.itemText = "Scarf";
		own.itemQuantity = "1";
		String response = JsonUtil.getJSONObjectFromOrderedItems(items, new ArrayList<>(Arrays.asList(own))).toString();

		ArrayList<OrderFormItem> ordered = new ArrayList<>();
		ArrayList<OrderFormItem> entered = new ArrayList<>();
		JsonUtil.parseJSONOrderFormItemsOrdered(response, ordered, entered);
		assertTrue(ordered.get(0).itemSelected && !ordered.get(1).itemSelected);
		assertEquals("4", ordered.get(0).itemQuantity);
		assertEquals("size M", ordered.get(0).itemDetails);
		assertEquals("Scarf", entered.get(0).itemText);
		assertTrue(entered.get(0).memberCreatedItem);
	}

	@Test
	public void survey() throws Exception {
		ArrayList<SurveyQuestion> questions = new ArrayList<>();
		JSONArray definition = new JSONArray("[{\"q\":\"Color?\",\"a\":[\"Red\",\"Blue\"]},{\"q\":\"Day?\",\"a\":[\"Mon\",\"Tue\",\"Wed\"]},{\"q\":\"Time?\",\"a\":[\"AM\",\"PM\"]}]");
		for (int i = 0; i < definition.length(); i++) questions.add(new SurveyQuestion(definition.getJSONObject(i), false));
		HashMap<String, String> answers = new HashMap<>();
		// Keys are question indexes and values are choice indexes, both as strings. The third
		// question is left unanswered, and the equal maps show that it reads back with no key at
		// all.
		answers.put("0", "1");
		answers.put("1", "2");
		String response = JsonUtil.getJSONArrayFromSurveyAnswers(questions, answers).toString();

		HashMap<String, String> read = new HashMap<>();
		JsonUtil.parseJSONSurveyAnswers(read, response);
		assertEquals(answers, read);
	}

	@Test
	public void meetGroup() throws Exception {
		// Index 2 writes the answer that parses back as "Maybe".
		String response = JsonUtil.getJSONObjectFromMeetGroupAnswer(JsonUtil.getMeetGroupChoiceFromIndex(2)).toString();
		assertEquals("Maybe", JsonUtil.parseJSONMeetGroupAnswer(response));

		ArrayList<Integer> summary = new ArrayList<>();
		// The counts come out in the order of "items", whatever the answer texts are: 3, 0, 1.
		JsonUtil.parseJSONMeetGroupSummary("{\"items\":[{\"a\":\"Yes\",\"c\":3},{\"a\":\"No\",\"c\":0},{\"a\":\"Maybe\",\"c\":1}]}", summary);
		assertEquals(Arrays.asList(3, 0, 1), summary);
	}

	@Test
	public void meetIndividually() throws Exception {
		String definition = "{\"meetings\":[{\"starttimeepoch\":1797778800,\"length\":\"15\",\"starttimeutc\":\"2026-12-20 15:00:00\"},"
				+ "{\"starttimeepoch\":1797779700,\"length\":\"15\",\"starttimeutc\":\"2026-12-20 15:15:00\"}]}";
		// Two 15-minute slots, each parsed into one item.
		ArrayList<MeetIndivItem> slots = JsonUtil.parseJSONMeetIndivItems(definition);
		assertEquals(2, slots.size());

		MeetIndivItem chosen = JsonUtil.parseJSONMeetIndivItemSelected(
				JsonUtil.getJSONObjectFromMeetIndivItemSelected(slots.get(1), "12").toString());
		assertEquals(slots.get(1).itemDate, chosen.itemDate);
		assertEquals("15", chosen.itemDuration);
		assertEquals("12", chosen.classMemberID);
		assertFalse(chosen.noneWork || chosen.dontNeedToMeet);
		MeetIndivItem noneWork = new MeetIndivItem();
		noneWork.noneWork = true;
		// A "none of these times work" answer has no slot, but the flag still survives the round
		// trip.
		assertTrue(JsonUtil.parseJSONMeetIndivItemSelected(JsonUtil.getJSONObjectFromMeetIndivItemSelected(noneWork, "13").toString()).noneWork);

		ArrayList<MeetIndivItem> summary = new ArrayList<>();
		// In this summary the first slot has an empty classmemberid and the second is booked by
		// member 12. "nonework" lists one member and "nomeet" none.
		JsonUtil.parseJSONMeetIndivSummary("{\"meetings\":[{\"starttimeutc\":\"2026-12-20 15:00:00\",\"classmemberid\":\"\",\"msgid\":\"\"},"
				+ "{\"starttimeutc\":\"2026-12-20 15:15:00\",\"classmemberid\":\"12\",\"msgid\":\"99\"}],"
				+ "\"nonework\":[\"13\"],\"nomeet\":[]}", summary);
		assertTrue(HelpUtils.meetIndivItemSelected(summary, slots.get(1)));
		assertFalse(HelpUtils.meetIndivItemSelected(summary, slots.get(0)));
		// The special lists are counted by their entries: one member under "nonework", none under
		// "nomeet".
		assertEquals(1, HelpUtils.getSumForSpecialTimeslots(summary, "nonework"));
		assertEquals(0, HelpUtils.getSumForSpecialTimeslots(summary, "nomeet"));
	}
}

/*
 * Stand-in for the XMPP server's daily maximum queue: the highest value seen
 * on each day, oldest first, for a bounded number of days.
 */
package telnolor.stats;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaxDailyCounterQueue extends ArrayDeque<Integer> {

	private static final long serialVersionUID = 1L;
	private final int maxQueueLength;
	private String lastDay;

	public MaxDailyCounterQueue(int maxQueueLength) {
		this.maxQueueLength = maxQueueLength;
	}

	/**
	 * Raises today's maximum to the value, starting a new day's item on the first value of a day.
	 */
	public synchronized void put(Integer value) {
		String today = String.format("%tF", new Date());
		if (!today.equals(lastDay) || isEmpty()) {
			lastDay = today;
			addLast(value);
			while (size() > maxQueueLength) {
				removeFirst();
			}
		} else if (value > peekLast()) {
			removeLast();
			addLast(value);
		}
	}

	/**
	 * @return the maxima of the last days, at most that many, oldest first.
	 */
	public synchronized List<Integer> subQueue(int days) {
		List<Integer> all = new ArrayList<Integer>(this);
		return all.subList(Math.max(0, all.size() - days), all.size());
	}

	/**
	 * @return whether every maximum of the last days is above the limit; false with none.
	 */
	public boolean isLimitSurpassedAllItems(int days, Integer limit) {
		List<Integer> last = subQueue(days);
		for (Integer value : last) {
			if (value <= limit) {
				return false;
			}
		}
		return !last.isEmpty();
	}
}

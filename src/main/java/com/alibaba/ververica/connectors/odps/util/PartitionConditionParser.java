/*
 * Selects, from a table's partition list, the partition strings that a set of user conditions pick
 * out, and classifies raw condition strings without any partition data. filter is the entry point:
 * it drops duplicate conditions and sends each one to the max_pt or max_pt_with_done search, the
 * top-two search or a regex match. Every hit is recorded in a flag array indexed by input
 * position, so the result is the union of all hits in input order, each input position at most
 * once. The max_pt search relies on validateAndParseMaxPartStr and parseSpecifiedMaxPartColumn to
 * split a condition into a fixed key=value piece and a column name.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.api.TableException;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PartitionConditionParser used to parse partition conditions.
 * Example:
 * <p>
 * regex:ds=2017112[2-3]
 * regex:date=2017050*,hour=20
 * regex:date=2017050[123],hour=20
 * max_pt() returns the partition whose name is max in lexicographic order.
 * max_two_pt() returns the two largest partitions.
 */
public class PartitionConditionParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(PartitionConditionParser.class);

	/**
	 * Find the latest partition(lexicographic order) based on the partition spec.
	 */
	private static final String MAX_PT_KEYWORD = "max_pt()";

	/**
	 * Find the top-two partitions(lexicographic order) based on the partition spec.
	 */
	public static final String MAX_TWO_PT_KEYWORD = "max_two_pt()";

	/**
	 * Find the latest partition which has a corresponding '.done' partition, based on the partition spec.
	 */
	private static final String MAX_PT_WITH_DONE_KEYWORD = "max_pt_with_done()";

	private static final String REGEX_PT_KEYWORD = "regex:";

	/**
	 * True only for a non-blank spec that has none of the three keywords, no regex: prefix, no '*'
	 * and no ','; e.g. ds=20171123 is fixed, while ds=2017112* or ds=1,hh=2 are not.
	 */
	public static boolean isFixedSinglePartition(String partitionSpec) {
		if (StringUtils.isNullOrWhitespaceOnly(partitionSpec)) {
			return false;
		} else if (partitionSpec.contains(MAX_PT_KEYWORD) ||
			partitionSpec.contains(MAX_TWO_PT_KEYWORD)) {
			return false;
		} else if (partitionSpec.contains(MAX_PT_WITH_DONE_KEYWORD)) {
			return false;
		} else if (partitionSpec.startsWith(REGEX_PT_KEYWORD) ||
			partitionSpec.contains("*") ||
			partitionSpec.contains(",")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A spec with a comma always gives 0, and col=max_pt() also gives 1; max_pt_with_done() gives
	 * 0 because it does not contain the text max_pt().
	 */
	public static long getMaxNumFromSpec(String partitionSpec) {
		if (StringUtils.isNullOrWhitespaceOnly(partitionSpec)) {
			return 0;
		} else {
			if (partitionSpec.contains(MAX_PT_KEYWORD) && !partitionSpec.contains(",")) {
				return 1;
			} else if (partitionSpec.contains(MAX_TWO_PT_KEYWORD) && !partitionSpec.contains(",")) {
				return 2;
			} else {
				return 0;
			}
		}
	}

	public static List<String> filter(List<Partition> partitions, List<String> conditions) {
		if (partitions == null || partitions.isEmpty()) {
			return new ArrayList<>();
		}
		// On this path every partition is returned, .done marker partitions included, since no
		// marker filtering happens here.
		if (conditions == null || conditions.isEmpty()) {
			return partitions.stream()
				.map(p -> OdpsUtils.partitionSpecToString(p.getPartitionSpec()))
				.collect(Collectors.toList());
		}
		Set<String> distinctConditions = new HashSet<>(conditions);
		boolean[] matchedFlags = new boolean[partitions.size()];
		for (String condition : distinctConditions) {
			// The conditions are tested with contains in this order; none of the three keywords is
			// a substring of another, so each condition lands in exactly one branch.
			if (condition.contains(MAX_PT_KEYWORD)) {
				Tuple2<Partition, Integer> maxPartition =
					getMaxPartition(partitions, condition, false);
				if (maxPartition != null) {
					matchedFlags[maxPartition.f1] = true;
				}
			} else if (condition.contains(MAX_PT_WITH_DONE_KEYWORD)) {
				Tuple2<Partition, Integer> maxPtWithDone =
					getMaxPartition(partitions, condition, true);
				if (maxPtWithDone != null) {
					matchedFlags[maxPtWithDone.f1] = true;
				}
			} else if (condition.contains(MAX_TWO_PT_KEYWORD)) {
				// Only the keyword matters in this branch; any other text in the condition does
				// not narrow the candidates.
				List<String> max2Partitions = new ArrayList<>();
				// sort a copy IN DESCENDING order, so the indices of the flags stay valid; ".done"
				// marker partitions are never candidates
				List<Partition> sorted = partitions.stream()
					.filter(p -> !OdpsUtils.isDoneFlagPartition(p)).collect(Collectors.toList());
				// Compares the values of p1's keys as strings, with p2 before p1, so larger values
				// come first; e.g. ds=20171123 sorts ahead of ds=20171122, and string order puts 9
				// ahead of 10.
				sorted.sort((p1, p2) -> {
					PartitionSpec spec1 = p1.getPartitionSpec();
					PartitionSpec spec2 = p2.getPartitionSpec();
					for (String key : spec1.keys()) {
						int compare = spec2.get(key).compareTo(spec1.get(key));
						if (compare != 0) {
							return compare;
						}
					}
					return 0;
				});
				if (sorted.size() > 0) {
					// The insertion order in max2Partitions does not matter, because the list is
					// only used for contains lookups below.
					max2Partitions.add(0, OdpsUtils.partitionSpecToString(sorted.get(0).getPartitionSpec()));
				}
				if (sorted.size() > 1) {
					max2Partitions.add(0, OdpsUtils.partitionSpecToString(sorted.get(1).getPartitionSpec()));
				}
				// The two are matched like the other conditions, so they keep the input order.
				for (int index = 0; index < partitions.size(); index++) {
					if (max2Partitions.contains(OdpsUtils.partitionSpecToString(partitions.get(index).getPartitionSpec()))) {
						matchedFlags[index] = true;
					}
				}
			} else {
				// Parse according to regular partition specs.
				String regexCondition = condition;
				// The regex: prefix is optional; a condition without it is still compiled as a
				// pattern.
				if (regexCondition.startsWith(REGEX_PT_KEYWORD)) {
					regexCondition = regexCondition.substring(REGEX_PT_KEYWORD.length());
				}
				// Each '*' becomes ([\w\W]*), which matches any run of characters, including none;
				// e.g. ds=2017112* turns into ds=2017112([\w\W]*), which matches ds=20171123.
				regexCondition = regexCondition.replaceAll("\\*", "([\\\\w\\\\W]*)");
				Pattern pattern = Pattern.compile(regexCondition);
				for (int index = 0; index < partitions.size(); index++) {
					Partition p = partitions.get(index);
					// Marker partitions are never selected by a pattern, even one that would fit
					// their string.
					if (OdpsUtils.isDoneFlagPartition(p)) {
						continue;
					}
					String partStr = OdpsUtils.partitionSpecToString(p.getPartitionSpec());
					// matches() needs the whole partition string to fit, so ds=2017112[2-3] does
					// not match a longer string such as ds=20171122,hh=10.
					if (pattern.matcher(partStr).matches()) {
						matchedFlags[index] = true;
					}
				}
			}
		}
		List<String> matchedPartitions = new ArrayList<>();
		for (int index = 0; index < partitions.size(); index++) {
			if (matchedFlags[index]) {
				matchedPartitions.add(OdpsUtils.partitionSpecToString(partitions.get(index).getPartitionSpec()));
			}
		}
		return matchedPartitions;
	}

	/**
	 * Returns the max partition (with its index) matching the given condition.
	 * If 'withDoneFlag' is true, only partitions that have a corresponding '.done'
	 * partition are considered. Return null if none found.
	 */
	private static Tuple2<Partition, Integer> getMaxPartition(
		List<Partition> partitions, String maxPtCondition, boolean withDoneFlag) {
		// Non-marker partitions keep their index in the input list, so the caller can set the
		// right flag after sorting; marker partitions only feed the donePartStrs lookup.
		List<Tuple2<Partition, Integer>> partitionsWithIndice = new ArrayList<>();
		Set<String> donePartStrs = new HashSet<>();

		for (int index = 0; index < partitions.size(); index++) {
			Partition p = partitions.get(index);
			if (OdpsUtils.isDoneFlagPartition(p)) {
				donePartStrs.add(
					OdpsUtils.partitionSpecToString(p.getPartitionSpec()));
			} else {
				partitionsWithIndice.add(new Tuple2<>(p, index));
			}
		}

		// sort in descending order
		Collections.sort(partitionsWithIndice, (p1, p2) -> {
			PartitionSpec spec1 = p1.f0.getPartitionSpec();
			PartitionSpec spec2 = p2.f0.getPartitionSpec();
			for (String key : spec1.keys()) {
				int compare = spec2.get(key).compareTo(spec1.get(key));
				if (compare != 0) {
					return compare;
				}
			}
			return 0;
		});

		// An invalid condition throws TableException here, after the sort has already run.
		MaxPartParseResult parseResult = validateAndParseMaxPartStr(maxPtCondition);
		String specifiedPartSpec = parseResult.specifiedPartSpec;
		String specifiedPartColumn = parseResult.specifiedPartColumn;

		Tuple2<Partition, Integer> maxPartition = null;
		for (Tuple2<Partition, Integer> p : partitionsWithIndice) {
			PartitionSpec spec = p.f0.getPartitionSpec();
			String specStr = OdpsUtils.partitionSpecToString(spec);
			// When there is no fixed piece, the column, if any, is not consulted and the first
			// sorted candidate wins, so col=max_pt() picks the overall largest partition.
			if (specifiedPartSpec == null) {
				// check if the max-level partition has done flag if 'withDoneFlag' is true.
				if (withDoneFlag) {
					// A candidate qualifies only if its exact string followed by .done appears
					// among the marker partitions.
					String donePartSpec = specStr + ".done";
					if (donePartStrs.contains(donePartSpec)) {
						maxPartition = p;
						break;
					}
				} else {
					maxPartition = p;
					break;
				}
			} else {
				// check whether partStr satisfied.
				if (Arrays.asList(specStr.split(",")).contains(specifiedPartSpec)) {
					if (spec.get(specifiedPartColumn) != null) {
						if (withDoneFlag) {
							String donePartSpec = specStr + ".done";
							if (donePartStrs.contains(donePartSpec)) {
								maxPartition = p;
								break;
							}
						} else {
							maxPartition = p;
							break;
						}
					}
				}
			}
		}
		// Null when no candidate qualifies; filter then sets no flag for this condition.
		return maxPartition;
	}

	/**
	 * Parses conditions like 'max_pt()', 'col=max_pt()' or 'col=max_pt(),other=value'
	 * (also with max_pt_with_done()).
	 */
	private static MaxPartParseResult validateAndParseMaxPartStr(String maxPtCondition) {
		// At most one comma is accepted; three or more pieces fall through to the exception.
		String[] subParts = maxPtCondition.split(",");
		if (subParts.length == 2) {
			// Only the first piece that holds a keyword is parsed; if its column cannot be read,
			// as in max_pt(),hh=10, the other piece is not tried and the condition is rejected.
			if (subParts[0].contains(MAX_PT_KEYWORD) || subParts[0].contains(MAX_PT_WITH_DONE_KEYWORD)) {
				String maxPtColumn = parseSpecifiedMaxPartColumn(subParts[0]);
				if (maxPtColumn != null) {
					return new MaxPartParseResult(subParts[1], maxPtColumn);
				}
			} else if (subParts[1].contains(MAX_PT_KEYWORD) || subParts[1].contains(MAX_PT_WITH_DONE_KEYWORD)) {
				String maxPtColumn = parseSpecifiedMaxPartColumn(subParts[1]);
				if (maxPtColumn != null) {
					return new MaxPartParseResult(subParts[0], maxPtColumn);
				}
			}
		} else if (subParts.length == 1) {
			// A bare keyword selects the overall max partition, with no fixed piece and no column.
			if (maxPtCondition.equals(MAX_PT_KEYWORD) || maxPtCondition.equals(MAX_PT_WITH_DONE_KEYWORD)) {
				return new MaxPartParseResult(null, null);
			} else {
				String maxPtColumn = parseSpecifiedMaxPartColumn(maxPtCondition);
				if (maxPtColumn != null) {
					return new MaxPartParseResult(null, maxPtColumn);
				}
			}
		}
		LOGGER.error("Partition condition format is invalid! Input partition is {}",
			maxPtCondition);
		throw new TableException("Partition specific format is invalid!");
	}

	private static String parseSpecifiedMaxPartColumn(String maxPartSubStr) {
		// Needs exactly one '=' and a right side equal to a keyword with no surrounding spaces;
		// ds=max_pt() gives ds, while ds = max_pt() gives null.
		String[] kv = maxPartSubStr.split("=");
		if (kv.length == 2 &&
			(kv[1].equals(MAX_PT_KEYWORD) || kv[1].equals(MAX_PT_WITH_DONE_KEYWORD))) {
			return kv[0];
		}
		return null;
	}

	/**
	 * Holds the fixed key=value piece and the max column taken from one condition; both are null
	 * for a bare keyword.
	 */
	private static class MaxPartParseResult {
		private String specifiedPartSpec;
		private String specifiedPartColumn;

		private MaxPartParseResult(String specifiedPartSpec, String specifiedPartColumn) {
			this.specifiedPartSpec = specifiedPartSpec;
			this.specifiedPartColumn = specifiedPartColumn;
		}
	}

	private PartitionConditionParser() {
	}
}

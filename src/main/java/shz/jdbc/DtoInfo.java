/*
 * Holds fixed pairs of nested and merge flags as shared constants: three have both flags false,
 * one only nested, one both.
 */
package shz.jdbc;

final class DtoInfo {
	static final DtoInfo MAP = new DtoInfo(false, false);
	static final DtoInfo COMMON = new DtoInfo(false, false);
	static final DtoInfo DEFAULT = new DtoInfo(false, false);
	static final DtoInfo NESTED = new DtoInfo(true, false);
	static final DtoInfo MERGE = new DtoInfo(true, true);
	final boolean nested, merge;

	DtoInfo(boolean nested, boolean merge) {
		this.nested = nested;
		this.merge = merge;
	}
}

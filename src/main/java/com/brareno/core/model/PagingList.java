package com.brareno.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 
 * Paging에 사용되는 객체를 정의한다.
 * list 속성에는 페이징이 적용된 객체 리스트가 들어가고, start, next, total 속성은 페이징 쿼리 메시지에 대응되는 값들이다.
 * 
 * 
 */
public class PagingList<T> {
	private List<T> list = null;

	private long start = 0;
	private long next = 0;
	private long total = 0;

	@SerializedName("more")
	private boolean hasMore = false;

	public List<T> getList() {
		return list;
	}

	public long getStart() {
		return start;
	}

	public long getNext() {
		return next;
	}

	public long getTotal() {
		return total;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	@Override
	public String toString() {
		return "PagingList [list=" + list + ", start=" + start + ", next=" + next + ", total=" + total + ", hasMore=" + hasMore + "]";
	}
	
	/**
	 * 현재 페이지의 next 값을 이용하여 다음 페이지를 로드하기 위한 PagingParam 객체를 생성한다.
	 * 
	 * @return PagingParam 한 페이지 사이즈를 유지하며 next값부터 로드하는 다음 페이지의 파라미터, 다음 페이지가 없으면 null
	 */
	public PagingParam nextPageParam() {
		// hasMore is read from the "more" key. When it is false, null is returned whatever next
		// holds.
		if (hasMore) {
			// The page size is next minus start. For example, start 20 and next 30 give
			// PagingParam(30, 10).
			return new PagingParam(next, next - start);
		}
		return null;
	}
}

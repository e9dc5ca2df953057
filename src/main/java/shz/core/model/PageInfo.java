package shz.core.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 分页信息
 */
@Getter
@Setter
public class PageInfo<T> {
    private int page;
    private int size;
    private int total;
    private int pages;
    private List<T> data;
    /**
     * The page that data holds, with its first and last rows and their ids as the cursor.
     */
    private int current;
    private T currentFirst;
    private Object currentFirstId;
    private T currentLast;
    private Object currentLastId;

    /**
     * Offset of the page's first row: page 2 of size 10 gives 10.
     */
    public int getMin() {
        return (page - 1) * size;
    }

    /**
     * Offset past the page's last row: page 2 of size 10 gives 20.
     */
    public int getMax() {
        return page * size;
    }

    public void reset() {
        pages = size < 1 ? 0 : (total + size - 1) / size;
    }
}

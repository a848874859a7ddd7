package kd.bos.nocode.restapi.handle;

/**
 * @Class {@link NoCodeDataFormatter}
 * @Description 格式化器
 **/
public interface NoCodeDataFormatter<S, R> {
    /**
     * 格式化
     *
     * @param source 源数据
     * @return {@link R} 返回值
     */
    R format(S source);
}

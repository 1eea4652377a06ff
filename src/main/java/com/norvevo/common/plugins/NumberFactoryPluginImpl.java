/*
 * Before a save, builds the next document number for four known object types and writes it into
 * the request under "objName.colName". beforeInvoke calls buildProNo only when objName is present.
 * buildProNo picks a prefix and column, reads the stored rows ordered by that column in descending
 * order through searchTableByParams, and increments the suffix of the first row.
 * upperCharToUnderLine turns the camel-case field name into the underscore column name used for
 * ordering.
 */
package com.norvevo.common.plugins;

import com.norvevo.api.vo.ParamsVo;
import com.norvevo.cache.util.Validator;
import com.norvevo.database.constant.SpringContextLoader;
import com.norvevo.database.datasource.DynamicDataSourceHolder;
import com.norvevo.database.db.IDao;
import com.norvevo.database.model.MethodParam;
import com.norvevo.ius.IusSqlTools;
import com.norvevo.ius.plugin.CustomMethodPlugin;
import com.norvevo.tools.DataMap;
import com.norvevo.tools.DateUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFactoryPluginImpl implements CustomMethodPlugin {

    @Override
    public Object doInvoke(Map<String, Object> param) {
        return null;
    }

    @Override
    public Object beforeInvoke(Map<String, Object> param) {
        String objName = String.valueOf(param.get("objName"));
        if (Validator.isNotNull(objName)) {
            // The returned map is the same request map, now holding the generated number.
            return this.buildProNo(objName, param);
        }
        return null;
    }

    @Override
    public Object afterInvoke(Map<String, Object> param) {
        return null;
    }

    // Number format: prefix + yyMMdd + "-" + three-digit sequence taken from the latest stored number
    private Map<String, Object> buildProNo(String objName, Map<String, Object> param) {
        IDao iusDao = (IDao) SpringContextLoader.getBean("iusPubDao");
        String proNo = "";
        String colName = "";
        // Any other objName leaves prefix and column empty, so the number starts with the date
        // alone.
        if ("erpShebei".equals(objName)) {
            proNo = "SB";
            colName = "shebeiNo";
        } else if ("erpWuliao".equals(objName)) {
            proNo = "WL";
            colName = "wuliaoNo";
        } else if ("erpBjIns".equals(objName)) {
            proNo = "BJ";
            colName = "bjInsNo";
        } else if ("erpCpIns".equals(objName)) {
            proNo = "CP";
            colName = "cpInsNo";
        }
        // Removing the dashes and the first two characters of today's date gives the six-digit
        // date part.
        proNo = proNo + DateUtils.getToday().replaceAll("-", "").substring(2);
        List<DataMap<String>> list = searchTableByParams(iusDao, objName, upperCharToUnderLine(colName), null);
        if (list.size() > 0) {
            DataMap<String> map = list.get(0);
            // In descending order the first row holds the highest stored number; an empty value
            // falls back to "001".
            String no = Validator.getDefaultStr(map.get(colName), "001");
            if (Validator.isNotNull(no)) {
                String[] lastNo = no.split("-");
                // For example, a stored "WL123456-007" gives suffix "008". A suffix of 999 gives
                // "1000", and a non-numeric suffix makes Integer.valueOf throw
                // NumberFormatException.
                if (lastNo.length > 1) {
                    no = String.format("%03d", Integer.valueOf(lastNo[1]) + 1);
                }else {
                    no = "001";
                }
            }
            proNo= proNo+"-"+no;
        } else {
          proNo= proNo+"-001";
        }
        param.put(objName+"."+colName, proNo);
        return param;
    }

    /**
     * Builds a dynamic select for the "s_" model of objName, ordered by the column in descending
     * order. It sets the data source key to "aieerp" before generating and running the SQL and
     * returns every row, of which the caller uses only the first.
     */
    private List searchTableByParams(IDao iusDao, String objName, String colName, ParamsVo paramsVo) {
        if (null == paramsVo) {
            paramsVo = new ParamsVo();
        }
        paramsVo.setParams("sqlKeyId", "ByObjInfo");
        paramsVo.setParams("modelTypes", "s_" + objName);
        paramsVo.setParams("orderBy", objName+"."+colName+" desc");
        DynamicDataSourceHolder.putDataSource("aieerp");
        String execSql = IusSqlTools.getInstance().dymicNativeSql(paramsVo);
        MethodParam params = new MethodParam("ByObjInfo", "", "", "com.norvevo.ius.sql.DymicMapper");
        params.setParams("dyncSql", execSql);
        return iusDao.select(params);
    }

    /**
     * For example, "shebeiNo" becomes "shebei_no". i counts the underscores already inserted, so
     * match positions taken from the original string line up with the growing builder.
     */
    private String upperCharToUnderLine(String param) {
        Pattern p = Pattern.compile("[A-Z]");
        if (param == null || param.equals("")) {
            return "";
        }
        StringBuilder builder = new StringBuilder(param);
        Matcher mc = p.matcher(param);
        int i = 0;
        while (mc.find()) {
            builder.replace(mc.start() + i, mc.end() + i, "_" + mc.group().toLowerCase());
            i++;
        }

        // A leading capital, as in "No", would give "_no", so the underscore is dropped to leave
        // "no".
        if ('_' == builder.charAt(0)) {
            builder.deleteCharAt(0);
        }
        return builder.toString();
    }
    
    /**
     * Passes the request params to beforeInvoke and discards the returned map.
     */
    public void run(ParamsVo paramsVo) {
        this.beforeInvoke(paramsVo.getParams());
    }
    
    /**
     * Prints the date part and the increment of "ttt-001", which is "002".
     */
    public static void main(String[] args) {
        String now = DateUtils.getToday().replaceAll("-", "");
        System.out.println(now.substring(2));
        String no="ttt-001";
        String number = String.format("%03d", Integer.valueOf(no.split("-")[1]) + 1);
        System.out.println(number);
    }
}

/*
 * Replacement of the maker's own library class, which can't be had here.
 * Written from its callers in this project: it puts a success mark and the data into the model of a JSON answer.
 */
package jallalor.libs.web.util;

import org.springframework.ui.ModelMap;

public class ResultPack {

    public static void packOk(ModelMap modelMap, Object data) {
        modelMap.put("success", true);
        modelMap.put("data", data);
    }
}

/*
 * Decides whether a request path needs authentication. A path counts only if it matches at least
 * one Ant-style pattern in the protected list, is not accepted by DataUtil.validate against the
 * exclude regex, and matches no Ant-style exclude pattern. Both lists start empty, so nothing is
 * protected until setProtectedUrlPatternList is called.
 */
package jallalor.auth.util;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.util.AntPathMatcher;

import jallalor.libs.util.DataUtil;

public class AuthUrlPattern {
    //拦截规则列表
    private List<String> protectedUrlPatternList = Lists.newArrayList();
    //排除匹配的url列表
    private List<String> excludeList = Lists.newArrayList();
    //排除匹配的正则（只能一个）
    public static final String DEFAULT_EXCLUDE = "/.+\\.(html|jpg|jpeg|png|gif|js|css|swf)";
    /**
     * Defaults to paths ending in common static file extensions; setExcludeRegex replaces it,
     * since only one regex is held.
     */
    private String excludeRegex = DEFAULT_EXCLUDE;
    private static final AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * The protected-list test runs first, so an unlisted path returns false without looking at
     * either exclusion.
     */
    public boolean isCasProtectedUrl(String url) {
        if (!isMatched(protectedUrlPatternList, url)) {
            return false;
        }
        if (DataUtil.validate(url, excludeRegex)) {
            return false;
        }
        if (isMatched(excludeList, url)) {
            return false;
        }
        return true;
    }

    public void setProtectedUrlPatternList(final List<String> protectedUrlPatternList) {
        this.protectedUrlPatternList = protectedUrlPatternList;
    }

    public void setExcludeList(final List<String> excludeList) {
        this.excludeList = excludeList;
    }

    public void setExcludeRegex(final String excludeRegex) {
        this.excludeRegex = excludeRegex;
    }

    /**
     * Returns true at the first pattern that matches; an empty list gives false, and a null list
     * throws.
     */
    private static boolean isMatched(final List<String> urlList, final String urlToCheck) {
        for (String pattern : urlList) {
            if (antPathMatcher.match(pattern, urlToCheck)) {
                return true;
            }
        }
        return false;
    }
}

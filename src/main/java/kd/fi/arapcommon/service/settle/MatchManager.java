/*
 * Chooses and prepares the matcher used for settlement under a given scheme. A custom
 * match-service class named on the scheme takes precedence and is wrapped in a
 * SettleMatcherAdapter. Otherwise the scheme's mode flags pick one built-in matcher bean.
 * Whichever matcher is chosen gets a SettleMatcherParam built from the same scheme before it is
 * returned, so callers receive it already initialised.
 */
package kd.fi.arapcommon.service.settle;

import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.service.match.IMatchService;
import kd.fi.arapcommon.service.settle.match.service.BotpMatcher;
import kd.fi.arapcommon.service.settle.match.service.CoreBillNoMatcher;
import kd.fi.arapcommon.service.settle.match.service.DefaultMatcher;
import kd.fi.arapcommon.service.settle.match.service.ISettleMatcher;
import kd.fi.arapcommon.service.settle.match.service.RPASchemeMatcher;
import kd.fi.arapcommon.service.settle.match.service.RecepitClaimMatcher;
import kd.fi.arapcommon.service.settle.match.service.SchemeMatcher;
import kd.fi.arapcommon.service.settle.match.service.SettleMatcherAdapter;
import kd.fi.arapcommon.service.settle.match.service.SettleMatcherParam;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class MatchManager {

    public static ISettleMatcher getMatcher(SettleSchemeVO scheme) {
        // 判断是否用户自定义插件匹配
        String matchServiceClass = scheme.getMatchServiceClass();
        // Any non-empty class name short-circuits the flag checks below, so the scheme's mode
        // flags are ignored once a custom service is configured.
        if(StringUtils.isNotEmpty(matchServiceClass)){
            try {
                Class<?> serviceClass = Class.forName(matchServiceClass);
                // The class must be on the classpath, have an accessible no-argument constructor
                // and implement IMatchService; a missing class, a failed construction or a failed
                // cast all land in the catch below.
                IMatchService matchService = (IMatchService) serviceClass.newInstance();

                SettleMatcherAdapter settleMatcher = new SettleMatcherAdapter();
                SettleMatcherParam settleMatcherParam = new SettleMatcherParam(scheme);
                settleMatcher.initParam(settleMatcherParam);
                settleMatcher.setMatchService(matchService);
                return settleMatcher;
            } catch (Exception e) {
                // Reflection errors are rethrown unchecked, so a bad class name aborts matching
                // rather than falling back to a built-in matcher.
                throw new RuntimeException(e);
            }
        }

        ISettleMatcher matcher;
        // Flags are tested in a fixed priority and the first true one wins, e.g. a scheme with
        // both isOnlyByBotp and isClaim set gets the BotpMatcher.
        if(scheme.isOnlyByBotp()){
            //下游匹配
            matcher = BeanFactory.getBean(BotpMatcher.class);
        }else if(scheme.isOnlyByCoreBill()){
            //核心单据匹配
            matcher = BeanFactory.getBean(CoreBillNoMatcher.class);
        }else if(scheme.isRpaSchemeSettle()){
            matcher = BeanFactory.getBean(RPASchemeMatcher.class);
        }else if(scheme.isSchemeSettle()){
            matcher = BeanFactory.getBean(SchemeMatcher.class);
        }else if(scheme.isClaim()){
            matcher = BeanFactory.getBean(RecepitClaimMatcher.class);
        } else{
            matcher = BeanFactory.getBean(DefaultMatcher.class);
        }
        SettleMatcherParam settleMatcherParam = new SettleMatcherParam(scheme);
        matcher.initParam(settleMatcherParam);
        return matcher;
    }

}

/*
 * Spring MVC controller that runs a third-party recharge flow on Account records and handles
 * refunds of those records. A merchant POST creates an Account in state init and renders a
 * bank-specific payment page. The bank's browser return and its server-to-server notice then move
 * the account to pay, success or failed, with the helpers doing bank-specific work and calling the
 * merchant's notify URL. A JSON query endpoint maps the account state to a numeric result code. A
 * refund can be applied for only on a success account with no existing Refund, and takes effect
 * only after a separate approval call moves it to agree and hands it to RefundHP.
 */
package com.ixlevel.web.account.api;

import com.alipay.api.AlipayApiException;
import com.genius.core.base.utils.CookieUtil;
import com.genius.core.base.utils.JsonUtil;
import com.genius.core.base.utils.NetUtil;
import com.genius.core.base.utils.StrUtil;
import com.genius.core.base.utils.WebUtil;
import com.genius.server.base.controller.BaseController;
import com.ixlevel.global.conf.SysConf;
import com.ixlevel.web.account.helper.AccountHP;
import com.ixlevel.web.account.helper.RechargeHP;
import com.ixlevel.web.account.helper.RefundHP;
import com.ixlevel.xo.account.entity.Account;
import com.ixlevel.xo.account.entity.Refund;
import com.ixlevel.xo.account.enums.EBank;
import com.ixlevel.xo.account.enums.ERefundState;
import com.ixlevel.xo.account.enums.EState;
import com.ixlevel.xo.account.service.AccountSO;
import com.ixlevel.xo.account.service.RefundSO;
import com.ixlevel.xo.common.enums.ECharge;
import com.ixlevel.xo.common.enums.ESite;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RechargeInterfacer extends BaseController {
    private static Logger log = LoggerFactory.getLogger(RechargeInterfacer.class);
    /**
     * Account store, looked up either by its own uid (bank callbacks) or by the merchant's payuid
     * (recharge, query, refund).
     */
    @Autowired
    private AccountSO so;
    /**
     * Refund store, used to check for, create, load and update refund records.
     */
    @Autowired
    private RefundSO refundSO;

    // 充值
    @RequestMapping(value = {"/api/{apiuid:.{32}}/recharge/{payuid:.{32}}"}, method = RequestMethod.POST)
    public String recharge(Map<String, Object> model, @PathVariable String apiuid,
                           @PathVariable String payuid, Double money, String banktype, String notifyurl,
                           String resulturl, String userip, String site, String type,
                           String useruid, String username, String useremail, HttpServletRequest request) {
        // Logs every raw parameter before validation, so a rejected request still leaves a full
        // trace.
        log.info(String.format("begin to invoke recharge (apiuid:%s, payuid:%s, money:%s, banktype:%s, notifyurl:%s, resulturl:%s, userip:%s, site:%s, type:%s,  useruid:%s, username:%s, useremail:%s)", apiuid, payuid, money, banktype, notifyurl, resulturl, userip, site, type, useruid, username, useremail));

        // Collects all failed checks instead of returning at the first one, so each missing
        // parameter is logged before the single error view.
        boolean flag = false;
        if (StrUtil.isEmpty(apiuid)) {
            log.info("apiuid is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(payuid)) {
            log.info("payuid is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(money)) {
            log.info("money is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(banktype)) {
            log.info("banktype is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(notifyurl)) {
            log.info("notifyurl is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(resulturl)) {
            log.info("resulturl is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(userip)) {
            log.info("userip is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(site)) {
            log.info("site is Empty");
            flag = true;
        }
        // The numeric check guards the Integer.parseInt(site) and ESite.get lookup done when the
        // account is built.
        if (!StrUtil.isNumeric(site)) {
            log.info("site is not a number");
            flag = true;
        }
        if (StrUtil.isEmpty(type)) {
            log.info("type is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(useruid)) {
            log.info("useruid is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(username)) {
            log.info("username is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(useremail)) {
            log.info("useremail is Empty");
            flag = true;
        }
        // Any failed check sets "empty" in the model and renders the "error" view; nothing is
        // stored.
        if (flag) {
            model.put("empty", true);
            return "error";
        }

        // Validates the apiuid against the site through RechargeHP; failure puts
        // "validationfailed" into the model.
        if (!RechargeHP.CheckApiuid(site, apiuid)) {
            log.info("Apiuid Validation failed");
            model.put("validationfailed", 0);
            return "error";
        }

        // Boolean.valueOf is true only for "true" in any case, so ismobile=1 counts as false and
        // falls through to WebUtil's own detection of the request.
        if ((request.getParameter("ismobile") != null && Boolean.valueOf(request.getParameter("ismobile"))) || WebUtil.isMobileRequest(request)) {
            log.info("request is from mobile");
            model.put("ismobile", true);
        } else {
            log.info("request is not from mobile");
            model.put("ismobile", false);
        }

        // payuid is the merchant's order key: when an account already exists for it, no new charge
        // is made and the request ends in the repeatSubmit error below.
        Account account = so.getOneByPayuid(payuid);
        if (account == null) {
            // A new account holds money and available equal to the requested amount and starts in
            // state init; available is later copied as the refund amount.
            account = new Account();
            account.setAccountsn(AccountHP.getAccountsn(site));
            account.setPayuid(payuid);
            account.setUseruid(useruid);
            account.setUsername(username);
            account.setUseremail(useremail);
            account.setUserip(userip);
            account.setMoney(money);
            account.setAvailable(money);
            account.setSite(ESite.get(Integer.parseInt(site)));
            account.setResulturl(resulturl);
            account.setNotifyurl(notifyurl);
            account.setBank(EBank.get(banktype));
            account.setType(ECharge.get(type));
            account.setState(EState.init);

            if (so.add(account)) {
                // Built from banktype and account.getUid() read after so.add, and passed to the
                // bank helper as the return address.
                String resultAccountUrl = String.format(SysConf.BankRechargeResultUrl, banktype, account.getUid());
                log.info("All Client Cookie:" + CookieUtil.getAllCookie(request));
                log.info("ResulAccountUrl in bank_recharge(...):" + resultAccountUrl);
                log.info("money in bank_recharge(...):" + account.getMoney());
                // For wxpay the view also needs apiuid, payuid, site and the mode-1 result URL.
                if (EBank.wxpay.toString().equals(banktype)) {
                    model.put("apiuid", apiuid);
                    model.put("payuid", payuid);
                    model.put("site", site);
                    model.put("resulturl", RechargeHP.getResultUrl(account, 1));
                }
                // Payeezy echoes merchant_cookie_1 back, and payeezy_rechargeReceive reads it to
                // find this account again.
                if (EBank.payeezy.toString().equals(banktype)) {
                    model.put("merchant_cookie_1", account.getUid());
                }
                // RechargeHP fills the model with the bank's post data and returns the view name
                // to render.
                return RechargeHP.getPostData(model, EBank.get(banktype), account, resultAccountUrl, NetUtil.getIPAddr(request));
            }
        }

        // Reached both when the payuid already has an account and when so.add returns false.
        log.info("repeatSubmit");
        model.put("repeatSubmit", true);
        return "error";
    }

    // 接收银行同步返回数据
    @RequestMapping("/api/recharge/frombank{banktype:\\d+}/{uid:.{32}}")
    public String bank_rechargeReceive(Map<String, Object> model, @PathVariable String banktype, @PathVariable String uid, HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info(String.format("begin to invoke bank_rechargeReceive(banktype:%s, uid:%s)", banktype, uid));
        // Each failure adds a key here, and the map is passed to the result view as "err".
        Map<String, String> errs = new HashMap<>();

        // uid is the account's own uid from the path; an unknown uid skips straight to the
        // fallback result with a null account.
        Account account = so.get(uid);
        if (account != null) {
            // PayPal returns leave the account state untouched here and send the user to the
            // mode-2 result URL with time 0.
            if (EBank.get(banktype) == EBank.paypal) {
                model.put("time", 0);
                String resulturl = RechargeHP.getResultUrl(account, 2);
                log.info(String.format("ResultUrl: %s", resulturl));
                model.put("resulturl", resulturl);
                log.info("request ResultUrl is paypal");
                return "rechargeresult";
            } else {
                // Receipt is valid: the state goes to pay, and it becomes success only if the
                // merchant's notify URL call succeeds. When that call fails, the account stays in
                // pay and the "exception" error is shown.
                if (RechargeHP.receivePostData(model, account, errs, request, response)) {
                    AccountHP.updateAccountState(account, EState.pay);
                    if (RechargeHP.getSiteNotifyUrl(account)) {
                        AccountHP.updateAccountState(account, EState.success);
                        String resulturl = RechargeHP.getResultUrl(account, 1);
                        log.info(String.format("siteresulturl (siteresulturl:%s)", resulturl));
                        model.put("resulturl", resulturl);
                        return "rechargeresult";
                    } else {
                        log.info("request NotifyUrl is failed");
                        errs.put("exception", "exception");
                    }
                } else {
                    // A rejected or empty bank return marks the account failed.
                    AccountHP.updateAccountState(account, EState.failed);
                    log.info("bank result is Empty");
                    errs.put("noexist", "");
                }
            }
        }

        // Shared fallback for an unknown account and for both failure branches above; it uses
        // result URL mode 0 and shows the collected errors.
        String resulturl = RechargeHP.getResultUrl(account, 0);
        log.info(String.format("ResultUrl: %s", resulturl));
        model.put("resulturl", resulturl);
        model.put("err", errs);
        return "rechargeresult";
    }

    // 接收 Payeezy 同步返回数据
    @RequestMapping("/api/recharge/payeezy")
    public String payeezy_rechargeReceive(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Account uid set as merchant_cookie_1 by recharge for payeezy.
        String uid = request.getParameter("merchant_cookie_1");
        // A missing or non-numeric x_response_code makes Integer.valueOf throw before any account
        // lookup.
        int state = Integer.valueOf(request.getParameter("x_response_code"));
        log.info(String.format("begin to invoke bankpayeezy_rechargeReceive(uid:%s)", uid));
        log.info(String.format("begin to invoke bankpayeezy_rechargeReceive(state:%s)", state));
        Map<String, String> errs = new HashMap<>();

        Account account = so.get(uid);
        if (account != null) {
            // Only response code 1 counts as approved; the state goes straight to success here,
            // with no pay step and no merchant notify call.
            if (state == 1) {
                model.put("time", 0);
                AccountHP.updateAccountState(account, EState.success);
                String resulturl = RechargeHP.getResultUrl(account, 1);
                log.info(String.format("ResultUrl: %s", resulturl));
                model.put("resulturl", resulturl);
                log.info("request ResultUrl is payeezy");
                return "payeezyrechargeresult";

            } else {
                // Any other response code marks the account failed.
                AccountHP.updateAccountState(account, EState.failed);
                log.info("bank result is Empty");
                errs.put("noexist", "");
            }
        }

        String resulturl = RechargeHP.getResultUrl(account, 0);
        log.info(String.format("ResultUrl: %s", resulturl));
        model.put("resulturl", resulturl);
        model.put("err", errs);
        return "payeezyrechargeresult";
    }

    // 接收银行异步数据
    @ResponseBody
    @RequestMapping("/api/frombank{banktype:\\d+}/{uid:.{32}}")
    public String bank_backReceive(Map<String, Object> model, @PathVariable String banktype, @PathVariable String uid, HttpServletRequest request, HttpServletResponse response, @RequestBody(required = false) String data) throws IOException {
        log.info(String.format("+++++++++++++++++++++++++++++++++++++++++++++++begin to invoke bank_backReceive(banktype:%s, uid:%s)", banktype, uid));
        Account account = so.get(uid);
        // Accounts already in pay or success are skipped, so a repeated notice does not rerun the
        // handler or notify the merchant again; these, like unknown uids, get a 404.
        if (account != null && !account.getState().equals(EState.pay) && !account.getState().equals(EState.success)) {
            // A non-empty raw request body is passed to the bank handler through the model under
            // "data".
            if (StrUtil.isNotEmpty(data)) {
                log.info(String.format("request data: %s", data));
                model.put("data", data);
            }
            // "true" or "false" becomes the response body for banks without their own reply
            // format.
            String flag = "";
            // flag becomes "true" once the bank notice is verified, even if the merchant notify
            // then fails and the account stays in pay.
            if (RechargeHP.backReceiveHandler(model, account, request, response)) {
                log.info("recharge success");
                // 更新数据库
                AccountHP.updateAccountState(account, EState.pay);
                if (RechargeHP.getSiteNotifyUrl(account)) {
                    AccountHP.updateAccountState(account, EState.success);
                }
                flag = "true";
            } else {
                flag = "false";
            }

            log.info("All Client Cookie:" + CookieUtil.getAllCookie(request));
            // 招商银行跳转
            if (EBank.get(banktype) == EBank.cmbchina && CookieUtil.getCookie(request, "sid") != null) {
                log.info("banktype:" + banktype);
                String resulturl = String.format(SysConf.BankRechargeResultUrl, banktype, account.getUid());
                resulturl = resulturl + "?" + request.getQueryString();
                response.sendRedirect(resulturl);
                log.info(String.format("redirecting from bank%s to %s", banktype, resulturl));
            }
            // 特殊返回值
            if (EBank.get(banktype) == EBank.alipay) {
                log.info("banktype:" + banktype);
                if (Boolean.valueOf(flag)) {
                    return "success";
                }
                return "fail";
            }
            // For wxpay the handler must put its reply into the model under "response"; without it
            // the call answers with a 404.
            if (EBank.get(banktype) == EBank.wxpay) {
                log.info("banktype:" + banktype);
                if (model.get("response") != null) {
                    return model.get("response").toString();
                }
                return response404(response);
            }
            log.info("return flag=" + flag);
            return flag;
        }
        return response404(response);
    }

    @ResponseBody
    @RequestMapping(value = "/api/{apiuid:.{32}}/recharge/query/{payuid:.{32}}", method = RequestMethod.GET)
    public String query(Map<String, Object> model, @PathVariable String apiuid,
                        @PathVariable String payuid,
                        String site, HttpServletRequest request, HttpServletResponse response) {
        // The site name is resolved only when site is numeric, so the log call itself cannot throw
        // on bad input.
        log.info(String.format("begin to invoke query(apiuid:%s, payuid:%s, site:%s, siteName:%s)", apiuid, payuid, site, !StrUtil.isNumeric(site) ? null : ESite.getName(ESite.get(Integer.parseInt(site)), Locale.CHINA)));

        Map<String, Object> resultmap = new HashMap<>();

        // Result codes: 3 for missing parameters, 4 for apiuid failure, 5 for an unknown payuid,
        // otherwise the state code below.
        boolean flag = false;
        if (StrUtil.isEmpty(apiuid)) {
            log.info("apiuid is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(payuid)) {
            log.info("payuid is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(site)) {
            log.info("site is Empty");
            flag = true;
        }
        if (flag) {
            log.info("result 3");
            resultmap.put("result", 3);
            return JsonUtil.toJson(resultmap);
        }

        if (!RechargeHP.CheckApiuid(site, apiuid)) {
            log.info("Apiuid Validation failed, result 4");
            resultmap.put("result", 4);
            return JsonUtil.toJson(resultmap);
        }

        Account account = so.getOneByPayuid(payuid);

        if (account == null) {
            log.info("payuid Validation failed, result 5 or Send a payment request fails");
            resultmap.put("result", 5);
            return JsonUtil.toJson(resultmap);
        }

        // init gives 0, pay gives 2, success gives 1, and any other state, such as failed, gives
        // -1. For example, paid at the bank but with a failed merchant notify reads as 2.
        if (account.getState().equals(EState.init)) {
            log.info("result 0");
            resultmap.put("result", 0);
        } else if (account.getState().equals(EState.pay)) {
            log.info("result 2");
            resultmap.put("result", 2);
        } else if (account.getState().equals(EState.success)) {
            log.info("result 1");
            resultmap.put("result", 1);
        } else {
            log.info("result -1");
            resultmap.put("result", -1);
        }

        return JsonUtil.toJson(resultmap);
    }

    @ResponseBody
    @RequestMapping(value = "/api/{apiuid:.{32}}/refund/{payuid:.{32}}", method = RequestMethod.GET)
    public String applyrefund(Map<String, Object> model, @PathVariable String apiuid,
                              @PathVariable String payuid, String site, HttpServletRequest request, HttpServletResponse response) {
        log.info("测试退款接口：");
        log.info("------------------------------------------------------------");
        log.info("用户点击申请退款，开始验证参数以及account");

        Map<String, Object> resultmap = new HashMap<>();

        // apiuid is left out of the empty check; the path pattern already requires exactly 32
        // characters for it.
        boolean flag = false;
        if (StrUtil.isEmpty(payuid)) {
            log.info("payuid is Empty");
            flag = true;
        }
        if (StrUtil.isEmpty(site)) {
            log.info("site is Empty");
            flag = true;
        }
        if (flag) {
            log.info("result 3");
            resultmap.put("result", 3);
            return JsonUtil.toJson(resultmap);
        }

        if (!RechargeHP.CheckApiuid(site, apiuid)) {
            log.info("Apiuid Validation failed");
            resultmap.put("result", 4);
            return JsonUtil.toJson(resultmap);
        }

        Account account = so.getOneByPayuid(payuid);
        if (account == null) {
            log.info("account Validation failed, account is empty");
            resultmap.put("result", 5);
            return JsonUtil.toJson(resultmap);
        }

        // A refund needs a success account and no earlier refund for that account uid; both
        // failures return 5.
        if (!account.getState().equals(EState.success) || refundSO.existsByAccountuid(account.getUid())) {
            log.info("state Validation failed, state is not success or a refund exists");
            resultmap.put("result", 5);
            return JsonUtil.toJson(resultmap);
        }
        log.info("------------------------------------------------------------");
        log.info("所有验证通过，开始创建退款记录");

        // The refund copies the user fields and the bank from the account so agreerefund can pick
        // the refund route, and it takes the account's available amount as the refund amount.
        Refund refund = new Refund();
        refund.setAccountuid(account.getUid());
        refund.setUseruid(account.getUseruid());
        refund.setUseremail(account.getUseremail());
        refund.setUsername(account.getUsername());
        // site is not checked for being numeric on this path, so a non-numeric value throws at
        // Integer.parseInt.
        refund.setSite(ESite.get(Integer.parseInt(site)));
        refund.setMoney(account.getAvailable());
        // Created as init and waits for an admin call to agreerefund.
        refund.setState(ERefundState.init);
        refund.setBank(account.getBank());

        // Returns 1 when the refund record is stored and 6 when storing fails.
        if (refundSO.add(refund)) {
            log.info("------------------------------------------------------------");
            log.info("创建退款记录成功，等待管理员同意退款");
            resultmap.put("result", 1);
            return JsonUtil.toJson(resultmap);
        } else {
            log.info("创建退款记录失败");
            resultmap.put("result", 6);
            return JsonUtil.toJson(resultmap);
        }
    }

    @ResponseBody
    @RequestMapping(value = "/agreerefund/{refunduid:.{32}}", method = RequestMethod.GET)
    public String agreerefund(Map<String, Object> model, @PathVariable String refunduid, HttpServletRequest request, HttpServletResponse response) throws AlipayApiException {
        log.info("------------------------------------------------------------");
        log.info("管理员点击同意退款，开始验证参数");

        Map<String, Object> resultmap = new HashMap<>();

        // The path pattern already demands 32 characters, so this check only guards direct calls.
        boolean flag = false;
        if (StrUtil.isEmpty(refunduid)) {
            log.info("refunduid is Empty");
            flag = true;
        }
        if (flag) {
            log.info("result 3");
            resultmap.put("result", 3);
            return JsonUtil.toJson(resultmap);
        }

        Refund refund = refundSO.get(refunduid);
        if (refund == null) {
            log.info("refund Validation failed, refund is empty");
            resultmap.put("result", 5);
            return JsonUtil.toJson(resultmap);
        }

        // The refund points back to its account by the account uid stored at application time.
        Account account = so.get(refund.getAccountuid());

        // Here "result" is the string "5", serialized as a JSON string, while the earlier checks
        // put numbers.
        if (account == null || !account.getState().equals(EState.success)) {
            log.info("account Validation failed, account is false");
            resultmap.put("result", "5");
            return JsonUtil.toJson(resultmap);
        }
        log.info("------------------------------------------------------------");
        log.info("所有验证通过，开始改变退款记录的状态为agree");
        // The state is set to agree and saved before the bank refund call, and the call is made
        // only when that update succeeds.
        refund.setState(ERefundState.agree);

        if (refundSO.update(refund)) {
            // wxpay and alipay go through the same RefundHP.refund call, which builds the JSON
            // reply itself.
            if (EBank.wxpay == refund.getBank()) {
                return RefundHP.refund(account, refund, null, resultmap);
            } else if (EBank.alipay == refund.getBank()) {
                return RefundHP.refund(account, refund, null, resultmap);
            } else {
                // Any other bank returns "6", while the refund record stays saved as agree.
                log.info("未找到相应退款接口");
                resultmap.put("result", "6");
                return JsonUtil.toJson(resultmap);
            }
        } else {
            // A failed update returns "5" and no bank refund is attempted.
            log.info("更改退款记录失败");
            resultmap.put("result", "5");
            return JsonUtil.toJson(resultmap);
        }
    }
}

/*
 * Static helpers behind the change events of the production material-issue grid "entryentity".
 * Each helper reads and writes row fields through IDataModel and changes field editability through
 * IFormView, in most cases only when the changed row is also the selected row. Around many
 * programmatic writes the helpers set the page-cache flag "isIgnoreChangeMftstock", and some later
 * reset it to "false". On a material change the row gets its unit, material attributes and
 * defaults, and then a quantity chain runs: standard quantity, demand with scrap, tolerance
 * bounds, issue, unissued, can-send, used and WIP. A substitute ratio change is copied to matching
 * sibling rows, and the parent row is then set to 100 minus the children's sum.
 */
package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;

/**
 * 生产领料数据插件通用方法
 */
public class ManufstockPropertyChangeUtils {

    /**
     * Page-cache key written as "true" before programmatic row updates. Some paths reset it to
     * "false" afterwards.
     */
    private static final String ISIGNORECHANGEMFTSTOCK = "isIgnoreChangeMftstock";
    /**
     * Entry grid key. It is used both for the model's entry rows and for the EntryGrid control.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Divisor that turns percentage fields such as useratio, issinhighlimit and issinlowlimit into
     * fractions.
     */
    private static final BigDecimal ONEHUNDRED = new BigDecimal("100");

    /**
     * 校验领料单供应方式
     *
     * @param view
     * @param model
     * @param newObj
     * @param oldValue
     * @param currentSelectIndex
     */
    public static void changeSupplymode(IFormView view, IDataModel model, final Object newObj, final Object oldValue, final int currentSelectIndex) {
        // A blank new value means the user cleared the field. The old value is then written back
        // and a tip is shown.
        boolean flag = StringUtils.isBlank(newObj);
        if (flag) {
            view.showTipNotification(ResManager.loadKDString("货主类型不允许清空。", "ManufstockPropertyChangeUtils_0",
                            "bd-mpdm-business", new Object[0]));
            // Restores the previous value. The following setSupplyorgfield call gets "mustinput",
            // so it returns at its first check and supplierid stays as it is.
            model.setValue("supplymode", oldValue, currentSelectIndex);
            setSupplyorgfield("mustinput", currentSelectIndex, model, view);
        } else {
            // The supplier is recomputed only when a previous value existed. The first time the
            // field is filled, nothing is recomputed.
            if (!StringUtils.isBlank(oldValue)) {
                setSupplyorgfield("", currentSelectIndex, model, view);
            }
        }
    }

    /**
     * 触发校验领料单基础资料的物料领用方式,是否倒冲,倒冲事务件类型
     *
     * @param newObj
     * @param currentIndex
     * @param model
     * @param view
     * @param isShow
     */
    public static void setbackflush(final Object newObj, final int currentIndex, IDataModel model, IFormView view, boolean isShow) {
        // -1 means no row, for example when nothing is selected, so there is nothing to write.
        if (currentIndex == -1) {
            return;
        }
        // "B" is the backflush value. Any other value, null included, takes the else branch and
        // blanks the trigger timing.
        final String isbackflush = "B"; // 是否倒冲是
        if (isbackflush.equals(newObj)) {// 需要倒冲
            final DynamicObject trandym = (DynamicObject) model.getValue("transactiontypeid", currentIndex);// 倒冲事务类型
            // The trigger timing comes from the row's transaction type. If the type is missing or
            // its timing is empty, "A" (on receipt) is used.
            String backflushtime = trandym == null ? "" : trandym.getString("backflushtime");// 获取事务类型上倒冲触发时机
            if ("".equals(backflushtime)) {
                backflushtime = "A"; // 入库时
            }
            model.setValue("backflushtime", backflushtime, currentIndex);// 回填触发时机
            if (isShow) {
                // Transaction types whose entity is "mpdm_transactout" keep the timing locked. Any
                // other type, or no type, leaves it editable.
                if (trandym != null && "mpdm_transactout".equals(trandym.getDynamicObjectType().getName())) {
                    view.setEnable(Boolean.FALSE, currentIndex, new String[]{"backflushtime"});
                } else {
                    view.setEnable(Boolean.TRUE, currentIndex, new String[]{"backflushtime"});
                }
            }

        } else {// 否
            // Writes a single space rather than null to blank the timing. The field is then locked
            // when shown.
            model.setValue("backflushtime", " ", currentIndex);// 回填触发时机
            if (isShow) {
                view.setEnable(Boolean.FALSE, currentIndex, new String[]{"backflushtime"});
            }

        }
    }

    /**
     * 触发物料名称改变
     *
     * @param newObj
     * @param currentSelectIndex
     * @param changeIndex
     * @param model
     * @param view
     * @param pageCache
     */
    public static void changeMaterial(final Object newObj, final int currentSelectIndex, final int changeIndex, IDataModel model, IFormView view,
                                      IPageCache pageCache) {
        // The order of these calls matters. The unit must be set first, because change4qtyRes
        // stops when materialunitid is empty. Limits and the wastage formula must be set before
        // the quantities are recalculated, because getDemandQty and calHighQty read them.
        change4material(newObj, "materialunitid", true, changeIndex, currentSelectIndex, model);
        change4material(newObj, changeIndex, currentSelectIndex, model);
        // setDefault fills the wastage formula, warehouses, supply org and backflush flags. That
        // happens before the locks and the quantity recalculation below.
        setDefault(changeIndex, currentSelectIndex, newObj, model, view, pageCache);
        setAuxpropLock(newObj, changeIndex, currentSelectIndex, model, view);
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
        // Passes the row's current numerator as the new value. Standard and demand quantities are
        // therefore rebuilt from the stored numerator and denominator for the new material.
        change4qtyRes("qtynumerator", (BigDecimal) model.getValue("qtynumerator", changeIndex), model, changeIndex, currentSelectIndex, view);

    }

    /**
     * 带出物料时带出属性
     *
     * @param newObj
     * @param destObject
     * @param isEntry
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     */
    private static void change4material(final Object newObj, final String destObject, final boolean isEntry, final int changeIndex,
                                        final int currentSelectIndex, IDataModel model) {
        // A cleared material also clears the unit, batch number and serial number, but only when
        // the entry flag is true.
        if (newObj == null) {
            if (isEntry) {
                model.setValue(destObject, null, changeIndex);
                model.setValue("batchno", null, changeIndex);
                model.setValue("lot", null, changeIndex);
            }
        } else {
            final DynamicObject mateMft = (DynamicObject) newObj;
            DynamicObject material = mateMft.getDynamicObject("masterid");
            // The base unit is read from the material master loaded from cache by the masterid
            // key. It is not read from the manufacturing record passed in.
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            final DynamicObject baseunit = material.getDynamicObject("baseunit");
            // If the master has no base unit, the row's existing unit is left unchanged.
            if ((baseunit != null) && isEntry) {
                model.setValue(destObject, null, changeIndex);
                model.setValue(destObject, baseunit, changeIndex);
            }
        }
    }

    /**
     * 带出物料基础资料属性
     *
     * @param newObj
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     */
    private static void change4material(final Object newObj, final int changeIndex, final int currentSelectIndex, IDataModel model) {
        // The configured code is cleared on every call, whether a material was set or removed.
        model.setValue("entryconfiguredcode", null, changeIndex);// 第三方的配置编码
        if (newObj == null) {
            // With no material, the defaults are: "A" for the issue flag, not key part, no minimum
            // batch, "B" for over-issue control, and all tolerance values zero.
            model.setValue("isbackflush", "A", changeIndex);// 是否领用方式
            model.setValue("iskeypart", Boolean.FALSE, changeIndex);// 是否关键物料
            model.setValue("considerminbatch", Boolean.FALSE, changeIndex);// 考虑最小批量带出
            model.setValue("overissuecontrl", "B", changeIndex);// 超发超供限制
            model.setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);// 超发允差上限%
            model.setValue("extraratioqty", BigDecimal.ZERO, changeIndex);// 超发允差上限
            model.setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);// 超发允差下限%
            model.setValue("lackraitioqty", BigDecimal.ZERO, changeIndex);// 超发允差下限

        } else {
            // changetype is fixed to "A", so the material-master branch below is the one that
            // runs.
            final String changetype = "A";
            if (StringUtils.equals(changetype, "A")) { // 取值来自于物料主数据
                final DynamicObject mtfmaterial = (DynamicObject) newObj;
                model.setValue("isbackflush", mtfmaterial.get("isbackflush"), changeIndex);// 是否领用方式
                model.setValue("iskeypart", mtfmaterial.get("iskeypart"), changeIndex);// 是否关键物料
                model.setValue("considerminbatch", mtfmaterial.get("considerminbatch"), changeIndex);// 考虑最小批量带出
                // A missing upper tolerance on the material counts as zero. The upper bound then
                // equals demand.
                BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null ? BigDecimal.ZERO : mtfmaterial.getBigDecimal("issinhighlimit");
                model.setValue("issinhighlimit", issinhighlimit, changeIndex);// 超发允差上限%
                final BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", changeIndex);// 需求数量
                // Worked example: demand 100 and limit 5 give 5/100 = 0.0500 at four places, so
                // the upper bound is 100 × 1.0500 = 105. The demand used here is the row's value
                // at this moment. change4qtyRes recomputes it later through calHighQty.
                final BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(issinhighlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
                model.setValue("extraratioqty", extraratioqty, changeIndex);// 超发允差上限
                // The same variable is reused, and from here it holds the lower tolerance
                // percentage.
                issinhighlimit = mtfmaterial.get("issinlowlimit") == null ? BigDecimal.ZERO : mtfmaterial.getBigDecimal("issinlowlimit");
                model.setValue("issinlowlimit", issinhighlimit, changeIndex);// 超发允差下限%
                // Worked example: demand 100 and lower limit 3 give 100 × (1 − 0.0300) = 97.
                final BigDecimal lackraitioqty = demandQty.multiply(BigDecimal.ONE.subtract(issinhighlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
                model.setValue("lackraitioqty", lackraitioqty, changeIndex);// 超发允差下限
                // Over-issue control becomes "B" only when the material's quota flag reads as the
                // string "true". Any other value, null included, gives "A".
                final String isquotacontrol = mtfmaterial.get("isquotacontrol") == null ? "" : mtfmaterial.getString("isquotacontrol");
                if (StringUtils.equals(isquotacontrol, "true")) {
                    model.setValue("overissuecontrl", "B", changeIndex);// 超发超供控制
                } else {
                    model.setValue("overissuecontrl", "A", changeIndex);// 超发超供控制
                }
            }
        }
    }

    /**
     * 设置默认值
     *
     * @param changeIndex
     * @param currentSelectIndex
     * @param newObj
     * @param model
     * @param view
     * @param pageCache
     */
    private static void setDefault(final int changeIndex, final int currentSelectIndex, final Object newObj, IDataModel model, IFormView view,
                                   IPageCache pageCache) {
        if (newObj != null) {
            final DynamicObject material = (DynamicObject) newObj;
            // Reloads the manufacturing record from cache by the passed object's key. Its masterid
            // is stored on the row as the master material.
            final DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            final DynamicObject masterid = materialinfo.getDynamicObject("masterid");
            model.setValue("materielmasterid", masterid, changeIndex);
            final QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            final DynamicObject mtfOrg = (DynamicObject) model.getValue("org");
            // Without a header org, the method returns here. materielmasterid is already set, but
            // none of the later defaults are written.
            if (mtfOrg == null) {
                return;
            }
            // Looks up the material's planning record for the header org. It decides where the
            // wastage formula comes from.
            final DynamicObject loadSingle = MaterialPlanQueryHelper.getDataCacheByMaterialID(masterid.getLong("id"), mtfOrg.getLong("id"), null);// 判断是否含损耗计算公式；
            String wastagerateformula = "B";
            final DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid", changeIndex);
            boolean s = false;
            if (tran != null) {
                s = tran.getBoolean("isconsiderloss");
            }
            // Choice of formula: a planning record supplies its own formula. Without one, a
            // transaction type that considers loss keeps "B", and anything else gets "". For
            // example, no planning record and no transaction type gives "".
            if (loadSingle != null) {
                wastagerateformula = loadSingle.getString("wastagerateformula");
            } else {
                if (s == false) {
                    wastagerateformula = "";
                }
            }
            model.setValue("wastagerateformula", wastagerateformula, changeIndex);

            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            model.setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), changeIndex);// 是否散装物料
            model.setValue("isstockallot", materialinfo.get("isstockallot"), changeIndex);// 是否支持调拨
            // Converts the material's issue mode value into the string stored in the row's
            // issuemode field.
            final String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
            model.setValue("issuemode", modestring, changeIndex);// 发料方式
            model.setValue("batchno", null, changeIndex);// 批号
            model.setValue("lot", null, changeIndex);// 序列号
            model.setValue("isbackflush", materialinfo.get("isbackflush"), changeIndex);// 是否倒冲
            final String entityName = model.getDataEntityType().getName();
            final DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid", changeIndex);// 订单分录
            final DynamicObject org = (DynamicObject) model.getValue("org", changeIndex);// 组织
            // getStockWareHouse works on the row entity, using the order entry, org and entity
            // name. Its results are then read back from that entity and copied onto the row
            // through the model.
            DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);// 当前分录行
            CreateStockUtils.getStockWareHouse(stockEntry, orderEntry, org, entityName);// 获取默认仓库和库位
            model.setValue("supplyorgid", stockEntry.get("supplyorgid"), changeIndex);// 供应组织
            model.setValue("warehouseid", stockEntry.get("warehouseid"), changeIndex);// 仓库
            model.setValue("location", stockEntry.get("location"), changeIndex);// 库位
            model.setValue("outorgunitid", stockEntry.get("outorgunitid"), changeIndex);// 调出组织
            model.setValue("outwarehouseid", stockEntry.get("outwarehouseid"), changeIndex);// 调出仓库
            model.setValue("outlocation", stockEntry.get("outlocation"), changeIndex);// 调出库位


            // Runs after supplyorgid has been set above, because setMaterialInvInfo reads the
            // supply org from the row.
            setMaterialInvInfo(changeIndex, model);

            final DynamicObject product = (DynamicObject) model.getValue("productid", changeIndex);
            model.setValue("rework", "false", changeIndex);// 返工
            // The row is marked as rework when the component's key equals the product's key,
            // meaning the product is issued to itself.
            if ((material != null) && (product != null) && material.getPkValue().equals(product.getPkValue())) {
                model.setValue("rework", "true", changeIndex);// 返工
            }
            // Applies the material's backflush value. It fills the trigger timing and, since
            // isShow is true, sets its editability.
            setbackflush(materialinfo.get("isbackflush"), changeIndex, model, view, true);
            // Run after the supply org has been filled, so the supplier can be derived from the
            // new supply org.
            setSupplyorgfield("", changeIndex, model, view);
            // Location editability is set only for the selected row, because these calls change
            // view state and not data.
            if (changeIndex == currentSelectIndex) {
                pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");

                lockLocationField(model.getValue("warehouseid",changeIndex),changeIndex,model,view);
                lockOutLocationField(model.getValue("outwarehouseid",changeIndex),changeIndex,model,view);

            }
        }

    }

    /**
     * 辅助属性界面锁定
     *
     * @param materialMft
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    private static void setAuxpropLock(final Object materialMft, final int changeIndex, final int currentSelectIndex, IDataModel model, IFormView view) {
        // On jump-level rows, the method returns before any aux-property, stock-transfer or
        // over-issue locking.
        if (isJumpLevel(changeIndex, model)) {
            return;
        }

        final Boolean isbomextend = (Boolean) model.getValue("isbomextend", changeIndex);
        if (changeIndex == currentSelectIndex) {
            // The aux property is editable only when a material is present, the row is not
            // BOM-expanded, and the cached master has isuseauxpty set. The transfer flag is also
            // enabled on this path.
            if ((materialMft != null) && !isbomextend) {
                DynamicObject mateMft = (DynamicObject) materialMft;
                DynamicObject material = mateMft.getDynamicObject("masterid");
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                view.setEnable(Boolean.TRUE, currentSelectIndex, new String[]{"isstockallot"});
                if (material != null) {
                    final boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (isuseauxpty) {
                        view.setEnable(Boolean.TRUE, currentSelectIndex, new String[]{"childauxpropertyid"});
                    } else {
                        view.setEnable(Boolean.FALSE, currentSelectIndex, new String[]{"childauxpropertyid"});
                    }
                }
            } else {
                view.setEnable(Boolean.FALSE, currentSelectIndex, new String[]{"childauxpropertyid"});
                // On "om_mftstock" documents the transfer flag keeps its current editability. On
                // other documents it is locked when there is no material or the row is
                // BOM-expanded.
                if (!StringUtils.equals("om_mftstock", model.getDataEntityType().getName())) {
                    view.setEnable(Boolean.FALSE, currentSelectIndex, new String[]{"isstockallot"});// 是否调拨
                }
            }

            // A negative can-send quantity is clamped to zero. This runs only for the selected
            // row, so here currentSelectIndex equals changeIndex.
            final BigDecimal canqty = (BigDecimal) model.getValue("cansendqty", changeIndex);// 可领用数量
            if (canqty.compareTo(BigDecimal.ZERO) < 0) {
                model.setValue("cansendqty", 0, currentSelectIndex);// 可领用数量
            }
        }

        // These two run for every row, not only the selected one. Each guards its view changes
        // itself and may still write model values.
        isstockallotChange(changeIndex, currentSelectIndex, model, view);
        lockLimitQty(changeIndex, currentSelectIndex, model, view);// 将超发超供控制、管理方式、是否倒冲绑定锁一起

    }

    /**
     * 用量改变设放资源
     *
     * @param field
     * @param newDecimal
     * @param model
     * @param changeIndex
     * @param currentSelectIndex
     * @param view
     */
    private static void change4qtyRes(final String field, final BigDecimal newDecimal, final IDataModel model, final int changeIndex,
                                      final int currentSelectIndex, final IFormView view) {
        // Without a unit, precision and rounding cannot be chosen. The edited field is cleared and
        // nothing is recalculated.
        final DynamicObject unit = (DynamicObject) model.getValue("materialunitid", changeIndex);
        if (unit == null) {
            view.showTipNotification(ResManager.loadKDString("分录基本单位为空。", "ManufstockPropertyChangeUtils_1",
                    "bd-mpdm-business", new Object[0]));
            model.setValue(field, null, changeIndex);
            return;
        }
        // An empty quantity type clears the edited field and stops. calculateStandQty would
        // otherwise return zero for an unknown type.
        final String qtyType = (String) model.getValue("qtytype", changeIndex);
        if (StringUtils.isEmpty(qtyType)) {
            view.showTipNotification(ResManager.loadKDString("请填写用量类型。", "ManufstockPropertyChangeUtils_2", "bd-mpdm-business",
                    new Object[0]));
            model.setValue(field, null, changeIndex);
            return;
        }

        // A useratio change goes through getStandQty's fallback branch. It reads useratio from the
        // model, so newDecimal is ignored here, and callers pass BigDecimal.ONE.
        if (StringUtils.equals(field, "useratio")) {
            final BigDecimal standQty = getStandQty(unit, newDecimal, "useratio", model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);// 标准用量
            model.setValue("demandqty", getDemandQty(standQty, unit, null, null, model, changeIndex), changeIndex);// 需求数量
        } else if (StringUtils.equals(field, "qtynumerator")) {
            final BigDecimal standQty = getStandQty(unit, newDecimal, "qtynumerator", model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);// 标准用量
            model.setValue("demandqty", getDemandQty(standQty, unit, null, null, model, changeIndex), changeIndex);// 需求数量
        } else if (StringUtils.equals(field, "qtydenominator")) {
            final BigDecimal standQty = getStandQty(unit, newDecimal, "qtydenominator", model, changeIndex);
            model.setValue("standqty", standQty, changeIndex);// 标准用量
            model.setValue("demandqty", getDemandQty(standQty, unit, null, null, model, changeIndex), changeIndex);// 需求数量
        } else if (StringUtils.equals(field, "fixscrap")) {
            final BigDecimal standqty = (BigDecimal) model.getValue("standqty", changeIndex);
            final BigDecimal demandQty = getDemandQty(standqty, unit, newDecimal, "fixscrap", model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        } else if (StringUtils.equals(field, "scraprate")) {
            final BigDecimal standqty = (BigDecimal) model.getValue("standqty", changeIndex);
            final BigDecimal demandQty = getDemandQty(standqty, unit, newDecimal, "scraprate", model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        } else if (StringUtils.equals(field, "wastagerateformula")) {
            final BigDecimal standqty = (BigDecimal) model.getValue("standqty", changeIndex);
            final BigDecimal demandQty = getDemandQty(standqty, unit, null, null, model, changeIndex);
            model.setValue("demandqty", demandQty, changeIndex);
        }
        // isShow is true only for the selected row. It is passed to the downstream calculators.
        boolean isShow = false;
        if (changeIndex == currentSelectIndex) {
            isShow = true;
        }
        // Order: tolerance bounds from the new demand first, then issue, unissued and can-send
        // quantities from the updated row.
        calHighQty(changeIndex, model, view, isShow);
        calLowQty(changeIndex, model, view, isShow);
        changeActissueQty(changeIndex, model, isShow);
        aculUnSendQty(changeIndex, model, isShow);
        aculCanSendQty(changeIndex, model, isShow);
        // The used and WIP quantities below need both the row entity and an order entry. Rows
        // without an order entry stop after the can-send step.
        final DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        if (stockEntry == null) {
            return;
        }
        final DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid", changeIndex);
        String ordername = "pom_mftorder";
        if (orderEntry == null) {
            return;
        }
        final DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid", changeIndex);
        // useqty is first stored on the row entity and then copied to the model. wipqty is
        // computed from the entity only after that.
        model.setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);// 待发量
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));// 已领用数量
        model.setValue("useqty", stockEntry.get("useqty"), changeIndex);// 已领用数量
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));// 在制数量
        model.setValue("wipqty", stockEntry.get("wipqty"), changeIndex);// 在制数量

    }

    /**
     * 获取标准数量
     *
     * @param unit
     * @param mm
     * @param field
     * @param model
     * @param currentRow
     * @return
     */
    public static BigDecimal getStandQty(final DynamicObject unit, final BigDecimal mm, final String field, final IDataModel model, final int currentRow) {
        // Reads quantity type, use ratio and order base quantity from the row. It then combines
        // them with numerator and denominator in calculateStandQty.
        final String qtyType = (String) model.getValue("qtytype", currentRow);
        // useratio is a percentage: 80 becomes 0.8000 (four places, HALF_UP) before it multiplies.
        final BigDecimal useratio = ((BigDecimal) model.getValue("useratio", currentRow)).divide(ONEHUNDRED, 4, RoundingMode.HALF_UP);
        final BigDecimal orderQty = (BigDecimal) model.getValue("baseqty", currentRow);
        BigDecimal qtynumerator;
        BigDecimal qtydenominator;
        // The value being edited may not be in the model yet, so it takes the place of the
        // matching operand. For any other field, both operands come from the model.
        if (StringUtils.equals("qtynumerator", field)) {
            qtynumerator = mm;
            qtydenominator = (BigDecimal) model.getValue("qtydenominator", currentRow);
        } else if (StringUtils.equals("qtydenominator", field)) {
            qtynumerator = (BigDecimal) model.getValue("qtynumerator", currentRow);
            qtydenominator = mm;
        } else {
            qtynumerator = (BigDecimal) model.getValue("qtynumerator", currentRow);
            qtydenominator = (BigDecimal) model.getValue("qtydenominator", currentRow);
        }
        return calculateStandQty(unit, qtyType, useratio, orderQty, qtynumerator, qtydenominator);
    }

    private static BigDecimal calculateStandQty(final DynamicObject unit, final String qtyType, final BigDecimal useratio, final BigDecimal orderQty,
                                                final BigDecimal qtynumerator, final BigDecimal qtydenominator) {
        BigDecimal standQty = BigDecimal.ZERO;
        // A zero denominator raises a business exception instead of an ArithmeticException. That
        // exception aborts the whole recalculation.
        if (qtydenominator.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(new ErrorCode("stock", ResManager.loadKDString("分母不能为零。", "ManufstockPropertyChangeUtils_3",
                    "bd-mpdm-business", new Object[0])), new Object[0]);
        }
        // Worked example for types A and C: base qty 10, useratio 100 (1.0000), numerator 2,
        // denominator 1 give 10 × 1 × 2 / 1 = 20. The result is rounded to the unit's precision
        // and rounding mode.
        if (StringUtils.equals(qtyType, "A") || StringUtils.equals(qtyType, "C")) {
            // A 基准-固定BOM；C 基准-参考BOM
            standQty = orderQty.multiply(useratio).multiply(qtynumerator).divide(qtydenominator, getPrecision(unit), getRoundType(unit));
        } else if (StringUtils.equals(qtyType, "B")) {
            // B 基准-变动BOM
            standQty = useratio.multiply(qtynumerator).divide(qtydenominator, getPrecision(unit), getRoundType(unit));
        }
        return standQty;
    }

    /**
     * 计算超发允差上限
     *
     * @param index
     * @param model
     * @param view
     * @param isShow
     */
    public static void calHighQty(int index, IDataModel model, IFormView view, boolean isShow) {
        // Reads demand and the upper percentage from the row. The result replaces extraratioqty
        // only when a component exists.
        final BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", index);
        final BigDecimal highlimit = (BigDecimal) model.getValue("issinhighlimit", index);
        DynamicObject mtfmaterial = (DynamicObject) model.getValue("materialid", index);
        // Without a component, a tip is shown and the existing upper bound is kept.
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入组件。", "ManufstockPropertyChangeUtils_4",
                    "bd-mpdm-business", new Object[0]));
            return;
        }
        // Worked example: demand 50 and upper limit 10 give 50 × (1 + 0.1000) = 55.
        final BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
        model.setValue("extraratioqty", extraratioqty, index);// 超发允差上限
    }

    /**
     * 计算超发允差下限
     *
     * @param index
     * @param model
     * @param view
     * @param isShow
     */
    public static void calLowQty(int index, IDataModel model, IFormView view, boolean isShow) {
        final BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", index);
        // Despite its name, this variable holds the lower tolerance percentage.
        final BigDecimal highlimit = (BigDecimal) model.getValue("issinlowlimit", index);
        DynamicObject mtfmaterial = (DynamicObject) model.getValue("materialid", index);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入组件。", "ManufstockPropertyChangeUtils_4",
                    "bd-mpdm-business", new Object[0]));
            return;
        }
        // Worked example: demand 50 and lower limit 10 give 50 × (1 − 0.1000) = 45, stored as the
        // lower bound.
        final BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(ONEHUNDRED, 4, RoundingMode.HALF_UP)));
        model.setValue("lackraitioqty", extraratioqty, index);// 超发允差下限


    }

    /**
     * 计算待领用数量
     *
     * @param currentIndex
     * @param model
     * @param isShow
     */
    public static void aculUnSendQty(int currentIndex, IDataModel model, boolean isShow) {
        // Delegates to the shared calculator using the row entity, so it sees values already
        // written to the row.
        final Object unsendQty = MPDMMftGenStocksUtils.aculUnSendQty(model.getEntryRowEntity(ENTRYENTITY, currentIndex));
        model.setValue("unissueqty", unsendQty, currentIndex);// 待发量
    }

    /**
     * 计算关键物料可发数
     *
     * @param currentIndex
     * @param model
     * @param isShow
     */
    public static void aculCanSendQty(int currentIndex, IDataModel model, boolean isShow) {
        // Same pattern for the can-send quantity. The result replaces cansendqty on the row.
        final Object cansendQty = MPDMMftGenStocksUtils.aculCanSendQty(model.getEntryRowEntity(ENTRYENTITY, currentIndex));
        model.setValue("cansendqty", cansendQty, currentIndex);// 可领数量
    }

    /**
     * 发料量BY是否允发负数
     *
     * @param currentIndex
     * @param model
     * @param isShow
     */
    private static void changeActissueQty(int currentIndex, IDataModel model, boolean isShow) {
        final DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, currentIndex);
        BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
        // When negative issue is allowed, the issue quantity is recomputed. Otherwise the row's
        // existing value is written back unchanged.
        if (stockEntry.getBoolean("iscannegative")) {
            actissueQty = (BigDecimal) MPDMMftGenStocksUtils.aculActissueQty(stockEntry);
        }
        model.setValue("actissueqty", actissueQty, currentIndex);
    }

    /**
     * 获取需求数量
     *
     * @param standqty
     * @param unit
     * @param mm
     * @param field
     * @param model
     * @param currentRow
     * @return
     */
    private static BigDecimal getDemandQty(final BigDecimal standqty, final DynamicObject unit, final BigDecimal mm, final String field, final IDataModel model,
                                           final int currentRow) {
        // The wastage formula is read from the model. That is why setDefault has to store it
        // before change4qtyRes runs.
        final String wastagerateformula = (String) model.getValue("wastagerateformula", currentRow);
        BigDecimal fixscrap;
        BigDecimal scraprate;
        // As in getStandQty, the value being edited replaces only its own operand. The other scrap
        // value comes from the model.
        if (StringUtils.equals("fixscrap", field)) {
            fixscrap = mm;
            scraprate = (BigDecimal) model.getValue("scraprate", currentRow);
        } else if (StringUtils.equals("scraprate", field)) {
            scraprate = mm;
            fixscrap = (BigDecimal) model.getValue("fixscrap", currentRow);
        } else {
            fixscrap = (BigDecimal) model.getValue("fixscrap", currentRow);
            scraprate = (BigDecimal) model.getValue("scraprate", currentRow);
        }
        final DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid", currentRow);
        // Without a transaction type, demand is zero regardless of the standard quantity.
        if (transactiontype == null) {
            return BigDecimal.ZERO;
        }
        final boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
        return calculateDemadQty(unit, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
    }

    private static BigDecimal calculateDemadQty(final DynamicObject unit, final boolean isconsiderloss, final BigDecimal standqty, final BigDecimal scraprate, final BigDecimal fixscrap,
                                                final String wastagerateformula) {
        BigDecimal demandQty;
        // 勾选事务类型的 考虑损耗
        if (isconsiderloss) {
            // Formula "A" treats scraprate as a fraction, not a percentage. Worked example: std
            // 20, rate 0.2, fixed 1 give 20 / 0.8 = 25, plus 1, so 26. A rate of exactly 1 would
            // divide by zero, so it falls to the last branch and demand equals std.
            if ("A".equals(wastagerateformula) && (scraprate.compareTo(BigDecimal.ONE) != 0)) {
                demandQty = standqty.divide(BigDecimal.ONE.subtract(scraprate), getPrecision(unit), getRoundType(unit)).add(fixscrap);
            } else if ("B".equals(wastagerateformula)) {
                demandQty = standqty.multiply(BigDecimal.ONE.add(scraprate)).add(fixscrap);
            } else {
                demandQty = standqty;
            }
        } else {
            demandQty = standqty;
        }
        // A zero standard quantity forces zero demand, so fixed scrap alone never creates demand.
        if (standqty.compareTo(BigDecimal.ZERO) == 0) {
            demandQty = BigDecimal.ZERO;
        }
        // The final scale uses the unit's precision and rounding. It also applies to the unrounded
        // multiplication of formula "B".
        return demandQty.setScale(getPrecision(unit), getRoundType(unit));
    }

    /**
     * 取得舍入模式
     *
     * @return
     */
    private static int getRoundType(final DynamicObject unit) {
        // With no unit, rounding falls back to HALF_UP.
        if (unit == null) {
            return BigDecimal.ROUND_HALF_UP;
        }
        final String precisionAccount = unit.getString("precisionaccount");
        int roundType = 0;
        // Codes "1", "2" and "3" map to HALF_UP, DOWN and UP. Any other code leaves 0, which is
        // the value of BigDecimal.ROUND_UP.
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }

    /**
     * 取得精度
     *
     * @return
     */
    private static int getPrecision(final DynamicObject entryunit) {
        // With no unit, or a unit without a precision, two decimal places are used.
        if (entryunit == null) {
            return 2;
        }
        return entryunit.get("precision") == null ? 2 : entryunit.getInt("precision");
    }

    /**
     * 调拨属性锁定
     *
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    public static void isstockallotChange(final int changeIndex, final int currentSelectIndex, final IDataModel model, final IFormView view) {
        final Boolean isstockallot = (Boolean) model.getValue("isstockallot", changeIndex);
        final Boolean isbomextend = (Boolean) model.getValue("isbomextend", changeIndex);
        // Only the selected row changes editability. Turning transfer off also locks the outbound
        // location.
        if (changeIndex == currentSelectIndex) {
            if (isstockallot) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"outorgunitid"});// 调出组织
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"outwarehouseid"});// 调出仓库
            } else {
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"outorgunitid"});// 调出组织
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"outwarehouseid"});// 调出仓库
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"outlocation"});// 调出库位
            }
        }
        // If either flag is unset, the method stops before clearing anything.
        if (ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)) {
            return;
        }
        // Outbound org, warehouse and location are cleared only when the row is neither a transfer
        // nor BOM-expanded.
        if (!isbomextend && !isstockallot) {
            model.setValue("outorgunitid", null, changeIndex);
            model.setValue("outwarehouseid", null, changeIndex);
            model.setValue("outlocation", null, changeIndex);
        }
    }

    /**
     * 将超发超供控制、管理方式、是否倒冲绑定锁一起
     *
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    private static void lockLimitQty(final int changeIndex, final int currentSelectIndex, final IDataModel model, final IFormView view) {
        // Allowing negative issue forces issue mode "C" and backflush "A" for every row. Only the
        // selected row gets the three related fields locked.
        if ((Boolean) model.getValue("iscannegative", changeIndex)) {
            model.setValue("issuemode", "C", changeIndex);// 发料方式
            model.setValue("isbackflush", "A", changeIndex);// 是否倒冲
            if (changeIndex == currentSelectIndex) {
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"overissuecontrl"});// 超发超供控制
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"issuemode"});// 发料方式
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"isbackflush"});// 是否倒冲
            }
        } else {
            // With negative issue off, the three fields are re-enabled for the selected row. Their
            // values are left as they are.
            if (changeIndex == currentSelectIndex) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"overissuecontrl"});// 超发超供控制
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"issuemode"});// 发料方式
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"isbackflush"});// 是否倒冲
            }
        }
    }

    /**
     * 供应组织是否必填
     *
     * @param flag
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    public static void setSupplyorgfield(String flag, final int currentSelectIndex, IDataModel model, IFormView view) {
        // Reads the row's supply mode and supply org, which together decide whether the supplier
        // is recomputed.
        final String supplyfield = (String) model.getValue("supplymode", currentSelectIndex);
        final DynamicObject sypplyorgfield = (DynamicObject) model.getValue("supplyorgid", currentSelectIndex);
        // Continues only when supply mode is "bos_org", the flag is not "mustinput" and a supply
        // org is set. Otherwise supplierid is left unchanged.
        if ((!("bos_org".equals(supplyfield)) || ("mustinput".equals(flag) || (sypplyorgfield == null)))) {
            return;
        }
        final ArrayList<Object> array = new ArrayList<>();
        final Long orgId = (Long) sypplyorgfield.getPkValue();
        // The org's owners are collected first. An accounting supply org is appended after them,
        // so an owner takes precedence when one exists.
        final List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
        array.addAll(ownerArray);
        if ((Boolean) sypplyorgfield.get("fisaccounting")) {
            array.add(sypplyorgfield.getPkValue());
        }
        // The first candidate becomes the supplier. With no owners and a non-accounting org, the
        // supplier is cleared.
        if (!(array.isEmpty())) {
            model.setValue("supplierid", array.get(0), currentSelectIndex);
        } else {
            model.setValue("supplierid", null, currentSelectIndex);
        }
    }

    /**
     * Returns the first selected grid row, or -1 when nothing is selected. Callers use -1 as "no
     * row".
     */
    public static int getSelectEntryRowIndex(IFormView view) {
        int currentEntryIndex = -1; // 当前行
        EntryGrid entryGrid = (EntryGrid) view.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }


    /**
     * 物料主数据信息
     *
     * @param changeIndex
     * @param model
     */
    private static void setMaterialInvInfo(final int changeIndex, IDataModel model) {
        // Inventory info is looked up with the supply org and the component's master material.
        final DynamicObject mtfOrg = (DynamicObject) model.getValue("supplyorgid", changeIndex);
        final DynamicObject materialMft = (DynamicObject) model.getValue("materialid", changeIndex);
        // Without a component, materielinv is not touched, so any previous value stays.
        if (materialMft != null) {
            model.setValue("materielinv", MaterialInvInfoHelper.getMaterialInvInfo(mtfOrg, materialMft.getDynamicObject("masterid")), changeIndex);
        }
    }

    /**
     * 仓库锁定库位解锁
     *
     * @param newObj
     * @param changeIndex
     * @param model
     * @param view
     */
    private static void lockLocationField(final Object newObj, final int changeIndex, IDataModel model, final IFormView view) {
        // The warehouse key is taken through DyObjUtils. An empty key locks the location field.
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        if (!DyObjUtils.isEmptyId(dyObjId)) {
            long warehouseId = dyObjId;
            final DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            // The location is editable only when the warehouse has locations turned on and the row
            // is not jump-level.
            final boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !isJumpLevel(changeIndex, model)) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"location"});

            } else {
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"location"});
            }
        } else {
            view.setEnable(Boolean.FALSE, changeIndex, new String[]{"location"});
        }
    }

    /**
     * 调出仓库锁定调出库位解锁
     *
     * @param newObj
     * @param changeIndex
     * @param model
     * @param view
     */
    private static void lockOutLocationField(final Object newObj, final int changeIndex, IDataModel model, final IFormView view) {
        if (newObj != null) {
            // Here the key is cast straight from the DynamicObject's primary key, unlike
            // lockLocationField. A null value locks the outbound location.
            long warehouseId = (long) ((DynamicObject) newObj).getPkValue();
            final DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            final boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !isJumpLevel(changeIndex, model)) {
                view.setEnable(Boolean.TRUE, changeIndex, new String[]{"outlocation"});
            } else {
                view.setEnable(Boolean.FALSE, changeIndex, new String[]{"outlocation"});
            }
        } else {
            view.setEnable(Boolean.FALSE, changeIndex, new String[]{"outlocation"});
        }
    }

    /**
     * 是否跳层
     *
     * @param rowIndex
     * @param model
     * @return
     */
    public static boolean isJumpLevel(int rowIndex, IDataModel model) {
        // -1 counts as not jump-level. Any other index unboxes the row's isjumplevel value.
        if (rowIndex == -1) {
            return false;
        }
        return (boolean) model.getValue("isjumplevel", rowIndex);
    }

    /**
     * 供应组织改变后，重新带出物料库存信息并清空批号和序列号
     *
     * @param model
     * @param changeIndex
     */
    public static void changeSupplyOrg(IDataModel model, int changeIndex) {
        // Inventory info depends on the supply org, so it is reloaded first. Batch and serial
        // numbers are then cleared.
        setMaterialInvInfo(changeIndex, model);
        model.setValue("batchno", null, changeIndex);// 批号
        model.setValue("lot", null, changeIndex);// 序列号
    }

    /**
     * 调出组织改变后锁定相关属性
     *
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    public static void changeOutOrgunit(int changeIndex, int currentSelectIndex, IDataModel model, IFormView view) {
        //调出仓库、调出库位赋空
        Boolean isstock = (Boolean) model.getValue("isstockallot", currentSelectIndex);

        // The outbound warehouse is editable only for transfer rows. Everything here uses
        // currentSelectIndex.
        if (!isstock) {
            view.setEnable(Boolean.FALSE, currentSelectIndex, new String[]{"outwarehouseid"});// 调出仓库
        } else {
            view.setEnable(Boolean.TRUE, currentSelectIndex, new String[]{"outwarehouseid"});// 调出仓库
        }
        // Outbound warehouse and location are always cleared. The location stays locked until
        // changeOutWarehouse re-evaluates it.
        model.setValue("outwarehouseid", null, currentSelectIndex);// 调出仓库
        model.setValue("outlocation", null, currentSelectIndex);// 调出库位
        view.setEnable(Boolean.FALSE, currentSelectIndex, new String[]{"outlocation"});// 调出库位
    }


    /**
     * 用量比例改变
     *
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     * @param view
     * @param pageCache
     */
    public static void changeUseratio(int changeIndex, final int currentSelectIndex, final IDataModel model, final IFormView view, IPageCache pageCache) {
        // Only substitute rows, those with a replacement plan, propagate their ratio. Other rows
        // return at once.
        final DynamicObject firstDym = (DynamicObject) model.getValue("replaceplan", changeIndex);
        Long targetBillId = (Long) model.getValue("targetbillid", changeIndex);
        if (firstDym == null) {
            return;
        }
        String pId = model.getValue("pid", changeIndex).toString();
        int priority = (int) model.getValue("priority", changeIndex);
        final DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);

        // A sibling is another row with the same plan key, target bill, pid and priority. For
        // example, two rows of plan P, pid 7 and priority 1 share one ratio.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if ((replacePlan != null) && (changeIndex != i) && (entry.getLong("targetbillid") == targetBillId)
                    && replacePlan.getPkValue().equals(firstDym.getPkValue()) && pId.equals(entry.getString("pid"))
                    && priority == entry.getInt("priority")) {
                // 所有用量比例相同
                model.setValue("useratio", model.getValue("useratio", changeIndex), i);
                // The flag is set to "true" before each sibling update and back to "false"
                // afterwards.
                pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");

                // 改用量比例，相当于这些替代物料都是1
                change4qtyRes("useratio", BigDecimal.ONE, model, i, currentSelectIndex, view);
                pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
            }
        }
        // After the siblings match, the parent row's ratio is rebalanced against all children.
        changeParentUseratio(changeIndex, currentSelectIndex, model, view, pageCache);
    }

    /**
     * 替代用量比例之和不能大于100
     *
     * @param changeIndex        当前行
     * @param currentSelectIndex 当前选中行
     * @param model              表单模型
     * @param view               表单
     * @param pageCache          表单Cache
     */
    private static void changeParentUseratio(int changeIndex, final int currentSelectIndex, final IDataModel model, final IFormView view, IPageCache pageCache) {
        // Takes plan, target bill and pid from the changed row. They identify its parent and
        // sibling children.
        final DynamicObject firstDym = (DynamicObject) model.getValue("replaceplan", changeIndex);
        Long targetBillId = (Long) model.getValue("targetbillid", changeIndex);
        if (firstDym == null) {
            return;
        }
        String pId = model.getValue("pid", changeIndex).toString();
        final DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        // pid "0" marks a parent row. Editing a parent does not rebalance anything here.
        if (pId.equals("0")) {
            // 父项数据不联动
            return;
        }
        BigDecimal childUseratio = BigDecimal.ZERO;
        int parentIndex = -1;
        List<Integer> childList = new ArrayList<Integer>();
        // Scans the rows of the same target bill that have a replacement plan. It finds the parent
        // by matching its key to pid and sums child ratios.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if ((replacePlan != null) && (entry.getLong("targetbillid") == targetBillId)) {
                if (entry.getPkValue().toString().equals(pId)) {
                    // 拿到父项所在的行索引
                    parentIndex = i;
                }
                if (replacePlan.getPkValue().equals(firstDym.getPkValue()) && pId.equals(entry.getString("pid"))) {
                    boolean isUsed = false;
                    // Each priority is counted once, because same-priority siblings share one
                    // ratio. Example: priority 1 rows at 30 and 30 plus a priority 2 row at 20 sum
                    // to 50.
                    Integer childPriority = entry.getInt("priority");

                    for (int j = 0; j < childList.size(); j++) {
                        if (childPriority.equals(childList.get(j))) {
                            isUsed = true;
                        }
                    }

                    if (!isUsed) {
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                        childList.add(childPriority);
                    }
                }
            }
        }

        // Without a parent row in the grid, nothing is rebalanced.
        if (parentIndex == -1) {
            // 未找到父项，返回
            return;
        }

        // For a sum up to 100, the parent gets the remainder. With the sum 50 above, the parent
        // becomes 50 and its quantities are rebuilt.
        if (childUseratio.compareTo(ONEHUNDRED) <= 0) {
            // 修改父项比例
            model.setValue("useratio", ONEHUNDRED.subtract(childUseratio), parentIndex);
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            // Passes changeIndex as the selected index. The parent's recalculation therefore shows
            // its view changes only if the parent is that row.
            change4qtyRes("useratio", BigDecimal.ONE, model, parentIndex, changeIndex, view);
            // The parent's own same-priority rows receive the same remainder.
            changeParentUseratioByChild(parentIndex, ONEHUNDRED.subtract(childUseratio), model, view, pageCache);

        } else {
            // 替代用量比例之和超过100，修改父项【替代用量比例】字段为0
            model.setValue("useratio", 0, parentIndex);
            // When the children exceed 100, the parent ratio is zero and its quantities are
            // rebuilt from that.
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            change4qtyRes("useratio", BigDecimal.ONE, model, parentIndex, changeIndex, view);

            changeParentUseratioByChild(parentIndex, BigDecimal.ONE, model, view, pageCache);
        }
        // The flag is reset to "false" after the rebalance.
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
    }

    /**
     * 修改父项比例，造成联动子项比例改动
     *
     * @param currentIndex       当前行
     * @param childUseratio      用量比例
     * @param model              表单模型
     * @param view               表单
     * @param pageCache          表单Cache
     */
    private static void changeParentUseratioByChild(final int currentIndex, final BigDecimal childUseratio, final IDataModel model, final IFormView view, IPageCache pageCache) {
        // Same sibling match as changeUseratio, but around the parent row. Each match receives the
        // given ratio.
        final DynamicObject firstDym = (DynamicObject) model.getValue("replaceplan", currentIndex);
        Long targetBillId = (Long) model.getValue("targetbillid", currentIndex);
        if (firstDym == null) {
            return;
        }
        String pId = model.getValue("pid", currentIndex).toString();
        int priority = (int) model.getValue("priority", currentIndex);
        final DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if ((replacePlan != null) && (currentIndex != i) && (entry.getLong("targetbillid") == targetBillId)
                    && replacePlan.getPkValue().equals(firstDym.getPkValue()) && pId.equals(entry.getString("pid"))
                    && priority == entry.getInt("priority")) {
                // 设为差值
                model.setValue("useratio", childUseratio, i);
                // The flag is set to "true" around each sibling recalculation and reset to "false"
                // afterwards.
                pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
                change4qtyRes("useratio", BigDecimal.ONE, model, i, currentIndex, view);
                pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
            }
        }
    }

    /**
     * 损耗改变
     *
     * @param key
     * @param newObj
     * @param changeIndex
     * @param currentSelectIndex
     * @param view
     * @param model
     * @param pageCache
     */
    public static void changeScrap(String key, Object newObj, final int changeIndex, final int currentSelectIndex, final IFormView view, final IDataModel model, final IPageCache pageCache) {
        // A formula change carries a string, not a number, so ONE is passed. The formula branch of
        // change4qtyRes does not use it.
        BigDecimal newDecimal = BigDecimal.ONE;
        if (!key.equals("wastagerateformula")) {
            newDecimal = (BigDecimal) newObj;
        }
        // The key is lower-cased for the check and the recalculation, which match field names in
        // lower case.
        if (checkEntryMust(key.toLowerCase(), changeIndex, view, model)) {
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            change4qtyRes(key.toLowerCase().trim(), newDecimal, model, changeIndex, currentSelectIndex, view);

        }
    }

    /**
     * 校验物料或者基础单位或者表头用量类型
     *
     * @param field
     * @param currentRow
     * @param view
     * @param model
     * @return
     */
    private static boolean checkEntryMust(String field, int currentRow, IFormView view, IDataModel model) {
        // The checks run in order: component, unit, quantity type. A missing component only shows
        // a tip. The other two also clear the edited field.
        DynamicObject mtfmaterial = (DynamicObject) model.getValue("materialid", currentRow);
        if (mtfmaterial == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入组件。", "ManufstockPropertyChangeUtils_4",
                    "bd-mpdm-business", new Object[0]));
            return false;
        }
        final DynamicObject unit = (DynamicObject) model.getValue("materialunitid", currentRow);
        if (unit == null) {
            view.showTipNotification(ResManager.loadKDString("分录基本单位为空。", "ManufstockPropertyChangeUtils_1",
                    "bd-mpdm-business", new Object[0]));
            model.setValue(field, null, currentRow);
            return false;
        }
        final String qtyType = (String) model.getValue("qtytype", currentRow);
        if (StringUtils.isEmpty(qtyType)) {
            view.showTipNotification(ResManager.loadKDString("请填写用量类型。",
                    "ManufstockPropertyChangeUtils_2", "bd-mpdm-business", new Object[0]));
            model.setValue(field, null, currentRow);
            return false;
        }
        return true;
    }

    /**
     * 超发超供改变
     *
     * @param newObj
     * @param changeIndex
     * @param currentSelectIndex
     * @param view
     * @param model
     * @param pageCache
     */
    public static void changeOverissueContrl(Object newObj, final int changeIndex, final int currentSelectIndex, final IFormView view, final IDataModel model,
                                             final IPageCache pageCache) {
        // The stored control value decides the path. Worked example: "B" recomputes both bounds
        // from demand.
        final String overfield = (String) model.getValue("overissuecontrl", changeIndex);
        if ("B".equals(overfield)) {
            pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
            calHighQty(changeIndex, model, view, true);
            calLowQty(changeIndex, model, view, true);

        } else if ("A".equals(overfield)) {
            // "A" resets both bounds to demand and the percentages to zero through clearLimitQty.
            clearLimitQty(changeIndex, currentSelectIndex, "overissuecontrlfield", model, view);
        }
        // The can-send quantity is recomputed on every path, since it may depend on the bounds.
        aculCanSendQty(changeIndex, model, true);
    }

    /**
     * 清空超发允差并重算相关数量
     *
     * @param changeIndex
     * @param currentSelectIndex
     * @param key
     * @param model
     * @param view
     */
    public static void clearLimitQty(final int changeIndex, final int currentSelectIndex, String key, final IDataModel model, final IFormView view) {

        // Both bounds become the demand and both percentages zero. Example: demand 80 gives bounds
        // 80 and 80.
        final Object demandqty = model.getValue("demandqty", changeIndex);
        model.setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);// 超发允差上限%
        model.setValue("extraratioqty", demandqty, changeIndex);// 超发允差上限
        model.setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);// 超发允差下限%
        model.setValue("lackraitioqty", demandqty, changeIndex);// 超发允差下限
        model.setValue("overissuecontrl", "A", changeIndex);// 超发超供控制
        boolean isShow = false;
        // Re-applies the negative-issue locks and forced values before the quantities are
        // recomputed.
        lockLimitQty(changeIndex, currentSelectIndex, model, view);// 将超发超供控制、管理方式、是否倒冲绑定锁一起
        // Only the "iscannegative" key resets the issue quantity: to demand when allowed,
        // otherwise to zero. changeOverissueContrl passes a different key, so it skips this.
        if (key.equals("iscannegative")) {
            if ((Boolean) model.getValue("iscannegative", changeIndex)) {
                model.setValue("actissueqty", model.getValue("demandqty", changeIndex), changeIndex);
            } else {
                model.setValue("actissueqty", BigDecimal.ZERO, changeIndex);
            }
        }
        aculCanSendQty(changeIndex, model, isShow);
        final DynamicObject stockEntry = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        final DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid", changeIndex);
        // Without an order entry, unissued, used and WIP quantities are left as they were.
        if (orderEntry == null) {
            return;
        }
        final DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontypeid", changeIndex);
        model.setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);// 待发量
        model.getDataEntityType().getName();
        String ordername = "pom_mftorder";
        // The used quantity is computed with the order entry's key and the transaction type. It is
        // then stored on the row entity before being copied to the model.
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));// 已领用数量
        model.setValue("useqty", stockEntry.get("useqty"), changeIndex);// 已领用数量
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));// 在制数量
        model.setValue("wipqty", stockEntry.get("wipqty"), changeIndex);// 在制数量
    }

    /**
     * 用量改变清空
     *
     * @param model
     * @param changeIndex
     */
    public static void changeQtyType(IDataModel model, int changeIndex) {
        // The denominator resets to one rather than zero, which keeps calculateStandQty from
        // throwing on the next recalculation.
        model.setValue("qtydenominator", BigDecimal.ONE, changeIndex);
        model.setValue("qtynumerator", BigDecimal.ZERO, changeIndex);
        model.setValue("standqty", BigDecimal.ZERO, changeIndex);
        model.setValue("demandqty", BigDecimal.ZERO, changeIndex);
        model.setValue("unissueqty", BigDecimal.ZERO, changeIndex);
        model.setValue("useqty", BigDecimal.ZERO, changeIndex);
        model.setValue("wipqty", BigDecimal.ZERO, changeIndex);
    }

    /**
     * 是否显示
     *
     * @param currentIndex
     * @param view
     * @return
     */
    public static boolean getIsShow(int currentIndex, IFormView view) {
        // True only when the index is the first selected grid row and is not -1.
        if ((currentIndex == getSelectEntryRowIndex(view)) && (currentIndex != -1)) {
            return true;
        }
        return false;
    }

    /**
     * 根据超发允差下限数量反算下限比例
     *
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    public static void calLowLimit(int currentSelectIndex, final IDataModel model, final IFormView view) {
        final BigDecimal demandQty = (BigDecimal) model.getValue("demandqty", currentSelectIndex);
        final BigDecimal lowQty = (BigDecimal) model.getValue("lackraitioqty", currentSelectIndex);
        // A lower bound above demand is reset to demand with a 0% limit.
        if (lowQty.compareTo(demandQty) > 0) {
            model.setValue("issinlowlimit", BigDecimal.ZERO, currentSelectIndex);
            model.setValue("lackraitioqty", demandQty, currentSelectIndex);
        } else {
            // Zero demand cannot be divided by. Child rows, those with a nonzero parentid, return
            // silently, and other rows show a tip.
            if (demandQty.compareTo(BigDecimal.ZERO) == 0) {
                if ((long) model.getValue("parentid", currentSelectIndex) != 0) {
                    // 子项只需求量为零就不在当前计算了。
                    return;
                }
                view.showTipNotification(ResManager.loadKDString("需求数量不能为零。", "ManufstockPropertyChangeUtils_5",
                        "bd-mpdm-business", new Object[0]));
                return;
            }
            // Worked example: demand 100 and lower bound 97 give 1 − 0.9700 = 0.0300, times 100,
            // so 3.0000%.
            final BigDecimal extraratioqty = BigDecimal.ONE.subtract(lowQty.divide(demandQty, 4, RoundingMode.HALF_UP)).multiply(ONEHUNDRED);
            model.setValue("issinlowlimit", extraratioqty, currentSelectIndex);// 超发允差下限%
        }
    }

    /**
     * 改变仓库，释放资源
     *
     * @param newObj
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    public static void changeWarehouse(Object newObj, int currentSelectIndex, IDataModel model, IFormView view) {
        // Setting a new warehouse clears the location. Editability then follows the warehouse's
        // location setting.
        model.setValue("warehouseid", newObj, currentSelectIndex);
        model.setValue("location", null, currentSelectIndex);
        lockLocationField(newObj, currentSelectIndex, model, view);
    }

    /**
     * 改变出库仓，释放资源
     *
     * @param newObj
     * @param currentSelectIndex
     * @param model
     * @param view
     */
    public static void changeOutWarehouse(Object newObj, int currentSelectIndex, IDataModel model, IFormView view) {
        // Same for the outbound side: the outbound location is cleared and re-locked or unlocked
        // from the new warehouse.
        model.setValue("outwarehouseid", newObj, currentSelectIndex);
        model.setValue("outlocation", null, currentSelectIndex);
        lockOutLocationField(newObj, currentSelectIndex, model, view);
    }

    /**
     * 批号改变
     *
     * @param newObj
     * @param changeIndex
     * @param currentSelectIndex
     * @param model
     * @param view
     * @param pageCache
     */
    public static void changeBatchNo(final Object newObj, final int changeIndex, int currentSelectIndex, IDataModel model, IFormView view,
                                     IPageCache pageCache) {
        // The flag is "true" while the batch number is rewritten and "false" once the serial
        // number is cleared.
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "true");
        final DynamicObject dynamicObject = model.getEntryRowEntity(ENTRYENTITY, changeIndex);
        String lotnumber = dynamicObject.getString("batchno");
        if (lotnumber != null) {
            // Full-width spaces (U+3000) become normal spaces before trimming. For example, a
            // value with a leading full-width space loses it.
            lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
            model.setValue("batchno", lotnumber, changeIndex);
        }
        // A new batch number always clears the serial number, even when the batch value is null.
        model.setValue("lot", null, changeIndex);// 序列号
        pageCache.put(ISIGNORECHANGEMFTSTOCK, "false");
    }
}

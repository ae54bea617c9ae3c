-- The tables and columns that this project's raw SQL names, created in H2 (the DB stand-in)
-- when it first opens. One statement a table, each ending with a semicolon.

-- helper/RouteHelper
CREATE TABLE t_pdm_route (fid BIGINT PRIMARY KEY);

-- workcardinfo/CardBusinessUtils (机型)
CREATE TABLE t_mpdm_mrtype (fid BIGINT PRIMARY KEY, fmodelone VARCHAR(100), fmodelmpdone VARCHAR(100), fenable CHAR(1), fstatus CHAR(1));

-- mftorder/OrderMergeHelper (合并生产订单及其源订单)
CREATE TABLE t_pom_ordermerge (fid BIGINT PRIMARY KEY);
CREATE TABLE t_pom_mgsrcentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, forderno VARCHAR(100), forderid BIGINT);

-- mftorder/OutUpdateStockService, common/botp/BotpRowLinkUtils (领料单据分录关联表及 botp 单据头追踪表)
CREATE TABLE t_im_mdc_probill_tc (fttableid BIGINT, fstableid BIGINT, ftbillid BIGINT, fsbillid BIGINT);
CREATE TABLE t_im_mdc_omoutbill_tc (fttableid BIGINT, fstableid BIGINT, ftbillid BIGINT, fsbillid BIGINT);
CREATE TABLE t_botp_billtracker (fttableid BIGINT, fstableid BIGINT, ftbillid BIGINT, fsbillid BIGINT);

-- mftorder/OrderCommonService (生产工单分录及其扩展表)
CREATE TABLE t_pom_mftorderentry (fentryid BIGINT PRIMARY KEY, fparententryid BIGINT);
CREATE TABLE t_pom_mftorderentry_e (fentryid BIGINT PRIMARY KEY);

-- bom/ReplacePlanBusiness (替代方案执行日志及其分录)
CREATE TABLE t_mpdm_replaceplanlog (fid BIGINT PRIMARY KEY, frunstatus CHAR(1), fcalculatepro DECIMAL(23,10));
CREATE TABLE t_mpdm_repplanlogentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fentryexecstatus CHAR(1), fdetiallog VARCHAR(255));

-- upgrade/ProcessReportUpgradeServiceHelper (物料生产信息；工序汇报分录，表名由调用方传入)
CREATE TABLE t_bd_materialmftinfo (fid BIGINT PRIMARY KEY, fmasterid BIGINT);
CREATE TABLE t_sfc_processreportentry (fentryid BIGINT PRIMARY KEY, fmaterialid BIGINT, fmaterielmasterid BIGINT DEFAULT 0);

-- helper/ProductCalendarSyncPlanCalendarHelper (计划日历：t_ 加实体名)
CREATE TABLE t_mrp_plancalendar (fid BIGINT PRIMARY KEY, fisdefalt CHAR(1) DEFAULT '0', fstatus CHAR(1), fenable CHAR(1));

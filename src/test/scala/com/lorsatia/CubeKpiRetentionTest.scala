/*
 * Tests three CarbonImporter loaders, store cube, basic KPI and retention, in the same way. Each
 * test writes Parquet input under the unified S3 prefix with putParquet, drops the target table,
 * and runs the loader's DDL method and then its load method. It then reads rows back with SQL. The
 * cube test also checks product_id statistics from DESCRIBE EXTENDED. The KPI and retention tests
 * run their DDL method a second time to capture what it prints and look for one row of its sample
 * query.
 */
package com.lorsatia

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import Shared._

class CubeKpiRetentionTest {
  /**
   * Each test appends its dataset folder to this prefix, such as app-ss.storeint.cube.v1/metric/,
   * to get the place the loader reads.
   */
  private val unified = "s3a://b2b-prod-int-data-pipeline-unified/unified/"

  @Test def storeCubeLoadAppendsTheDaysInTheRangeAndAnalyzesAfter20180901(): Unit = {
    val spark = carbon
    import spark.implicits._
    // The three days straddle the loaded range: 2018-08-31 lies before the start, and 2018-09-01
    // has a null free download count. The other measures are fixed constants so the assertion can
    // recognise them.
    putParquet(unified + "app-ss.storeint.cube.v1/metric/", Seq(("2018-08-31", 1L, Some(5L)), ("2018-09-01", 2L, None),
      ("2018-09-02", 3L, Some(7L))).toDF("date", "product_id", "sum_est_free_app_download").selectExpr("'daily' AS granularity",
      "'google-play' AS market_code", "'android-all' AS device_code", "'US' AS country_code", "1 AS category_id", "product_id",
      "CAST(date AS DATE) AS date", "1 AS count_product", "sum_est_free_app_download", "2L AS sum_est_paid_app_download",
      "3L AS sum_est_revenue", "4L AS min_est_free_app_download", "4L AS min_est_paid_app_download", "4L AS min_est_revenue",
      "5L AS max_est_free_app_download", "5L AS max_est_paid_app_download", "5L AS max_est_revenue"))
    spark.sql("DROP TABLE IF EXISTS storev3_cube")

    CarbonImporter.store_cube_ddl(spark)
    CarbonImporter.store_cube_load(spark, logger, "2018-09-01", "2018-09-02")

    // Only the two in-range days are expected, with android-all read back as android-phone, the
    // null free downloads as 0, and dates as midnight timestamps.
    assertEquals(Seq("android-phone,2,2018-09-01 00:00:00.0,0,2,4,5", "android-phone,3,2018-09-02 00:00:00.0,7,2,4,5"),
      rows("SELECT device_code, product_id, date, sum_est_free_app_download, sum_est_paid_app_download, " +
        "min_est_revenue, max_est_revenue FROM storev3_cube ORDER BY date"))
    // analyzed once 2018-09-01 was loaded, before 2018-09-02
    assertEquals(Seq("min,2", "max,2", "distinct_count,1"), rows("DESCRIBE EXTENDED storev3_cube product_id")
      .filter(r => Seq("min,", "max,", "distinct_count,").exists(r.startsWith)))
  }

  @Test def basickpiLoadAppendsEveryDateAndTheSampleQueryAnswersFromThem(): Unit = {
    val spark = carbon
    import spark.implicits._
    // These sixteen names become est_<kpi> columns, each set to 1.0. Only est_open_rate is
    // checked, while est_average_active_users carries the distinct values.
    val kpis = Seq("usage_penetration", "install_penetration", "open_rate", "total_time", "total_sessions",
      "average_session_per_user", "average_session_duration", "average_time_per_user", "average_active_days",
      "percentage_active_days", "share_of_category_time", "share_of_category_session", "share_of_category_bytes",
      "average_bytes_per_user", "average_bytes_per_session", "percent_of_wifi_total")
    // Product 338137227 has two months, 10.0 and 20.0. Product 5 has one month at 99.0, a value
    // that would show up if it leaked into the sample.
    putParquet(unified + "app-ss.usageint.basickpi.v1/metric/", Seq(("2014-01-01", 338137227L, 10.0),
      ("2014-02-01", 338137227L, 20.0), ("2014-02-01", 5L, 99.0)).toDF("date", "product_id", "est_average_active_users")
      .selectExpr(Seq("product_id", "'US' AS country_code", "'ios-phone' AS device_code", "'apple-store' AS market_code",
        "CAST(date AS DATE) AS date", "'monthly' AS granularity", "est_average_active_users") ++ kpis.map(k => s"1.0 AS est_$k"): _*))
    spark.sql("DROP TABLE IF EXISTS usage_basickpi")

    CarbonImporter.basickpi_ddl(spark)
    CarbonImporter.basickpi_load(spark, logger)

    // All three rows are expected, with no date filter. Sorting by product_id DESC puts 338137227
    // ahead of 5 on 2014-02-01.
    assertEquals(Seq("338137227,2014-01-01 00:00:00.0,10.0,1.0", "338137227,2014-02-01 00:00:00.0,20.0,1.0",
      "5,2014-02-01 00:00:00.0,99.0,1.0"), rows("SELECT product_id, date, est_average_active_users, est_open_rate " +
      "FROM usage_basickpi ORDER BY date, product_id DESC"))
    // The expected 15.0 equals (10.0 + 20.0) / 2, the mean over product 338137227's two months.
    val sample = printed(CarbonImporter.basickpi_ddl(spark))
    assertTrue(sample, sample.contains("|338137227 |15.0                       |"))
  }

  @Test def retentionLoadAppendsTheWholeSourceAndTheSampleQueryAnswersFromIt(): Unit = {
    val spark = carbon
    import spark.implicits._
    // These nine days become est_retention_<d> columns set to 1.0, beside est_retention_d30, which
    // holds the checked values.
    val days = Seq("d0", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "d14")
    putParquet(unified + "app-ss.usageint.retention.v1/metric/", Seq(("2016-09-01", 20600000000057L, 0.5),
      ("2016-10-01", 20600000000057L, 0.3), ("2016-10-01", 7L, 0.9)).toDF("date", "product_id", "est_retention_d30")
      .selectExpr(Seq("product_id", "'US' AS country_code", "'android-phone' AS device_code", "'google-play' AS market_code",
        "1 AS dim_age_id", "2 AS dim_gender_id", "CAST(date AS DATE) AS date", "est_retention_d30") ++
        days.map(d => s"1.0 AS est_retention_$d"): _*))
    spark.sql("DROP TABLE IF EXISTS usage_retention")

    CarbonImporter.retention_ddl(spark)
    CarbonImporter.retention_load(spark, logger)

    // Ascending product_id puts 7 ahead of 20600000000057 on 2016-10-01.
    assertEquals(Seq("20600000000057,2016-09-01 00:00:00.0,0.5,1.0", "7,2016-10-01 00:00:00.0,0.9,1.0",
      "20600000000057,2016-10-01 00:00:00.0,0.3,1.0"), rows("SELECT product_id, date, est_retention_d30, " +
      "est_retention_d0 FROM usage_retention ORDER BY date, product_id"))
    // The expected 0.4 equals (0.5 + 0.3) / 2 over product 20600000000057's two months.
    val sample = printed(CarbonImporter.retention_ddl(spark))
    assertTrue(sample, sample.contains("|20600000000057|0.4                         |"))
  }
}

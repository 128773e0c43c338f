/*
 * Creates storev3 with store_ddl2 and appends five rows directly. It then checks that
 * store_load_step2 builds the agg_product_by_month_201609 mv datamap, whose table keeps one row
 * per product for September 2016, and that a second call leaves those rows unchanged.
 */
package com.lorsatia

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import Shared._

class MvTest {
  @Test def storeLoadStep2KeepsOneRowAProductForSeptember2016(): Unit = {
    val spark = carbon
    import spark.implicits._
    spark.sql("DROP TABLE IF EXISTS storev3")
    CarbonImporter.store_ddl2(spark)
    // The 2016-08-31 and 2016-10-01 rows lie outside September, and each carries 100 so that any
    // leak would show in the sums.
    Seq(("2016-09-01", 10L, 5L), ("2016-09-15", 10L, 7L), ("2016-09-02", 11L, 1L), ("2016-08-31", 10L, 100L),
      ("2016-10-01", 11L, 100L)).toDF("date", "product_id", "est_free_app_download").selectExpr("'apple-store' AS market_code",
      "'ios-phone' AS device_code", "'US' AS country_code", "1 AS category_id", "product_id", "CAST(date AS TIMESTAMP) AS date",
      "est_free_app_download", "2L AS est_paid_app_download", "3L AS est_revenue")
      .write.format("carbondata").option("tableName", "storev3").mode("append").save()

    CarbonImporter.store_load_step2(spark, logger)

    def view = rows("SELECT product_id, count_product_id, sum_est_free_app_download, min_est_free_app_download, " +
      "max_est_free_app_download, sum_est_revenue FROM agg_product_by_month_201609_table ORDER BY product_id")
    // Product 10 has two September rows: free 5 + 7 = 12, min 5, max 7, revenue 3 + 3 = 6. Product
    // 11 has one.
    assertEquals(Seq("10,2,12,5,7,6", "11,1,1,1,1,3"), view)
    assertTrue(printed(spark.sql("SHOW DATAMAP ON TABLE storev3").show(false)).contains("|agg_product_by_month_201609|mv"))
    // The same rows after a second run show that rebuilding did not double them.
    CarbonImporter.store_load_step2(spark, logger)
    assertEquals(Seq("10,2,12,5,7,6", "11,1,1,1,1,3"), view)
  }
}

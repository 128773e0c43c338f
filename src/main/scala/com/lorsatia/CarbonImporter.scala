/*
 * Builds a CarbonData-enabled Spark session, declares CarbonData tables with their datamaps, and
 * appends Parquet or CSV data into them one day or one batch at a time. main checks the arguments
 * and builds the session through carbonSession, which first writes JVM-wide CarbonProperties. It
 * then sets the log levels, runs store_ddl and then store_load on that one session, and closes it.
 * Every other ddl, load, dml and query method takes the same session and acts only through SQL
 * strings and DataFrame writes, so the state they share is the session catalog and the tables
 * under the store location. A ddl method has to run before its matching load, because loads append
 * by table name into a table that must already exist.
 */
package com.lorsatia

import org.apache.carbondata.core.util.CarbonProperties
import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._
import org.slf4j.{Logger, LoggerFactory}

/**
 * Declares no fields. All state lives in the SparkSession that main builds and passes to each
 * method, plus the JVM-wide CarbonProperties that carbonSession writes.
 */
object CarbonImporter {
  /**
   * Takes five or six arguments in this order: app name, start date, end date, parallelism, log
   * level, and an optional master URL. The two dates go straight into store_load's date filter.
   * The log level is used twice, once for log4j and once for the SparkContext.
   */
  def main(args: Array[String]): Unit = {
    val logger = LoggerFactory.getLogger(this.getClass)
    if (args.length < 5 || args.length > 6) {
      logger.error("Usage: spark-submit --class com.lorsatia.CarbonImporter app-name start_date end_date parallelism logLevel masterUrl")
      // Ending the JVM here is what protects the reads below. Without it, a short argument list
      // would fail later at args(4) with an index exception instead of printing the usage line.
      System.exit(1)
    }

    // Only a sixth argument overrides the built-in cluster master. With exactly five arguments the
    // fixed default is used, so a local run has to pass its own master URL, for example local[*].
    val masterUrl = if (args.length == 6) args(5) else "spark://namenode.example:7077"
    // The level is upper-cased once so that input such as "warn" matches the patterns in logLevel.
    // The same upper-cased string reaches sparkContext.setLogLevel inside carbonSession.
    val strLogLevel = args(4).toUpperCase()
    // args(3).toInt throws NumberFormatException on text that is not a number. The value is capped
    // but not floored. For example, "16" gives min(16, 10) = 10 and "4" stays 4, while 0 or a
    // negative number passes through unchanged into every core count and partition setting that
    // carbonSession derives from it.
    val parallelism = List(args(3).toInt, 10).min // 10 cores max
    // Passing strLogLevel here means that a level string setLogLevel rejects fails during session
    // creation, before any table work starts.
    val carbon = carbonSession(args(0), masterUrl, parallelism, strLogLevel)
    // SET -v lists every SQL configuration with its description. Printing up to 1000 untruncated
    // rows puts the effective settings into the driver output before any load runs.
    carbon.sql("SET -v").show(1000, truncate=false)

    // These loggers change only after the session exists, so session start-up is logged at the
    // default level. Setting the "org" logger covers every class whose package starts with org,
    // such as Spark, Hadoop and CarbonData, through the log4j hierarchy.
    val level = logLevel(strLogLevel)
    org.apache.log4j.Logger.getLogger("org").setLevel(level)
    org.apache.log4j.Logger.getLogger("akka").setLevel(level)

    // The table must exist before the load, because store_load appends by table name. Both calls
    // rely on their own default table name, so they stay on the same table only while those two
    // defaults agree.
    store_ddl(carbon)

    // The start and end dates are passed through unchecked. If start is later than end, the
    // BETWEEN filter selects no days and nothing is appended.
    store_load(carbon, logger, args(1), args(2))

    // Closing the session stops its SparkContext. The JVM-wide CarbonProperties set in
    // carbonSession are not reset by this call.
    carbon.close()
  }

  /**
   * Only three names are mapped explicitly. Any other input, including "ERROR", "TRACE", an empty
   * string or a typo, ends at ERROR. Example: main upper-cases "info" to "INFO", which maps to
   * Level.INFO.
   */
  def logLevel(level: String): org.apache.log4j.Level = level match {
    case "DEBUG" => org.apache.log4j.Level.DEBUG
    case "INFO" => org.apache.log4j.Level.INFO
    case "WARN" => org.apache.log4j.Level.WARN
    case _ => org.apache.log4j.Level.ERROR
  }

  /**
   * Properties are written into the JVM-wide CarbonProperties singleton before the session is
   * built, so the session and every later load in this JVM see the same values. The integer
   * parameters are only turned into strings for properties. parallelism sets three Carbon thread
   * and core counts as well as Spark's cores, default parallelism and shuffle partitions.
   */
  def carbonSession(appName: String, masterUrl: String, parallelism: Int, logLevel: String,
                    hdfsUrl: String = "hdfs://namenode.example:9000",
                    blockletSize: Int = 64,
                    blockSize: Int = 256,
                    unsafeSize: Int = 11264,
                    compactionSize: Int = 5120): SparkSession = {
    // The store location is hdfsUrl followed by /usr/carbon/data. The same string is given to
    // getOrCreateCarbonSession below, so the Carbon property and the session agree on where table
    // data lives. The bad-records and lock paths are built from the same hdfsUrl.
    val storeLocation = s"${hdfsUrl}/usr/carbon/data"
    // addProperty returns the instance, so the calls chain. Every value is a string, so numbers
    // are interpolated, for example parallelism 10 becomes "10". parallelism feeds the merge sort
    // reader threads and the core counts for loading and compacting. unsafeSize, compactionSize,
    // blockSize and blockletSize become the unsafe working memory, the major compaction size and
    // the table block and blocklet sizes, exactly as passed.
    CarbonProperties.getInstance()
      // Set store location, should use hdfs as the store location for cluster
      .addProperty("carbon.storelocation", storeLocation)
      // Use unsafe sort in data loading
      .addProperty("enable.unsafe.sort", "true")
      // Use offheap sort
      .addProperty("enable.offheap.sort", "true")
      // Distribute query tasks by blocklet
      .addProperty("carbon.task.distribution", "blocklet")
      // Data block distribution based on input size and no of executors.
      // carbon.task.distribution needs to be made as custom
      .addProperty("carbon.custom.block.distribution", "false")
      .addProperty("carbon.enable.vector.reader", "true")
      .addProperty("carbon.streaming.auto.handoff.enabled", "true")
      // Whether to enable Auto Load Merge
      .addProperty("carbon.enable.auto.load.merge", "true")
      // Level 1 Merging in every 2 loads, then further continues with level 2
      .addProperty("carbon.compaction.level.threshold", "2,2")
      .addProperty("carbon.allowed.compaction.days", "0")
      // Location to keep the bad records
      .addProperty("carbon.badRecords.location", s"${hdfsUrl}/usr/carbon/badrecords")
      // To make Min/Max to be effective
      .addProperty("carbon.enableMinMax", "true")
      // Whether to calculate the statistics of the data load and insert operation
      .addProperty("enable.query.statistics", "true")
      // Compute the statistics of different minor, major operations during data load distribution
      .addProperty("enable.data.loading.statistics", "false")
      .addProperty("max.query.execution.time", "2")
      // Keep the locks on HDFS
      .addProperty("carbon.lock.type", "HDFSLOCK")
      .addProperty("carbon.lock.path", s"${hdfsUrl}/usr/carbon/lock")
      .addProperty("carbon.merge.sort.reader.thread", s"${parallelism}")
      .addProperty("carbon.invisible.segments.preserve.count", "100")
      .addProperty("carbon.load.sort.scope", "LOCAL_SORT")
      .addProperty("carbon.number.of.cores.while.compacting", s"${parallelism}")
      .addProperty("carbon.unsafe.working.memory.in.mb", s"${unsafeSize}")
      .addProperty("carbon.number.of.cores.while.loading", s"${parallelism}")
      .addProperty("carbon.major.compaction.size", s"${compactionSize}")
      .addProperty("table_blocksize", s"${blockSize}")
      .addProperty("table_blocklet_size", s"${blockletSize}")
      .addProperty("cache_level", "BLOCKLET")
      .addProperty("carbon.sort.intermediate.files.limit", "50")
      .addProperty("carbon.merge.sort.prefetch", "true")

    import org.apache.spark.sql.CarbonSession._
    val carbon = SparkSession.builder()
      .master(masterUrl)
      .appName(appName)
      .config("spark.hadoop.fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem")
      .config("spark.hadoop.dfs.replication", 1L)
      .config("spark.cores.max", s"${parallelism}")
      .getOrCreateCarbonSession(storeLocation)
    // Replication is set a second time directly on the live Hadoop configuration of the running
    // context. HDFS files this context writes then use a replication of 1 no matter how the
    // spark.hadoop prefix in the builder was applied.
    carbon.sparkContext.hadoopConfiguration.setInt("dfs.replication", 1)
    // These two SET statements apply to the session after it starts. For example, with parallelism
    // 10 the distinct() calls in the loaders shuffle into 10 partitions, while the explicit
    // repartition counts in those loaders override it for the writes.
    carbon.sql(s"SET spark.default.parallelism=$parallelism")
    carbon.sql(s"SET spark.sql.shuffle.partitions=$parallelism")
    carbon.sql("set spark.sql.codegen=true")
    // The cost-based optimizer and join reordering depend on table statistics. The column
    // statistics and histograms enabled here are the ones that store_cube_load's ANALYZE TABLE
    // step computes.
    carbon.sql("SET spark.sql.cbo.enabled=true")
    carbon.sql("SET spark.sql.cbo.joinReorder.enabled=true")
    carbon.sql("SET spark.sql.statistics.histogram.enabled=true")

    // Turns on bad-record logging for later loads in this session. Rejected rows go under the
    // badRecords location configured above rather than being dropped silently.
    carbon.sql("SET carbon.options.bad.records.logger.enable=true")
    // Spark's setLogLevel accepts only standard level names and throws IllegalArgumentException
    // for anything else. So, unlike logLevel, an unknown string fails here instead of falling back
    // to ERROR.
    carbon.sparkContext.setLogLevel(logLevel)
    carbon
  }

  /**
   * Appends the product dimension Parquet data into tableName one batch at a time. It covers two
   * fixed market codes, and each market's batch ids are loaded in ascending order. The table must
   * already exist with the column set listed in the select below, as product_ddl creates it.
   * Markets other than the two listed are never loaded.
   */
  def product_load(carbon: SparkSession, logger: Logger, tableName: String = "productv4"): Unit = {
    // The run of 1000 asterisks marks where each load starts and ends in the warn-level log, so
    // the run stands out among Spark's own output.
    val logTracer = "*" * 1000
    logger.warn(s"${logTracer}")
    // The table list and the datamaps on tableName are printed before any write, so the log
    // records the state the load started from.
    carbon.sql("SHOW TABLES").show(false)
    carbon.sql(s"SHOW DATAMAP ON TABLE ${tableName}").show(false)

    logger.warn(s"Start loading ${tableName} data")
    // Wall-clock milliseconds. Every duration logged below is divided by 1000 with integer
    // division, so 2999 ms is reported as 2 s.
    val start = System.currentTimeMillis()
    import carbon.implicits._
    // Reading the Parquet is lazy. No data is scanned until the first action, and df is not
    // cached, so every count and write below scans the source again with its own filter.
    val df = carbon.read.parquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.product.history.v1/dimension/")

    // The market codes are a fixed list. A market present in the Parquet but not in this list is
    // never read past the filter.
    List("google-play", "apple-store").foreach{ marketCode =>
      // getInt(0) needs batch_id to be a 32-bit integer column, or the collect fails with a cast
      // error. The distinct ids are brought to the driver and sorted ascending, for example 7, 3,
      // 5 becomes 3, 5, 7. A market with no rows gives an empty list and no writes.
      val batchIds = df.where(s"market_code='${marketCode}'").select("batch_id").distinct().map(_.getInt(0)).collect().toList.sorted
      // Load the batches in ascending batch_id order
      batchIds.foreach{bid =>
        logger.warn(s"Start load data for ${marketCode} batch:${bid}")
        val _start = System.currentTimeMillis()
        // The batch filter is a SQL string, while the market filter is a Column comparison with
        // the literal. Together they keep only rows of one batch within one market.
        val _df = df.where(s"batch_id=${bid}").where(col("market_code") === marketCode)
        // count is a separate action that scans the batch before the write scans it again. It is
        // kept as a string only for the log line.
        val _s3_count = _df.count.toString

        // Align with the table schema order
        _df.select("market_code","product_id","country_code","category_id",
          "company_id","name","company","release_date","price",
          "version","description","ss_urls","size","web_urls",
          "created","content_rating","privacy_policy_url","last_updated","has_iap",
          "status","current_release_date","original_price","sensitive_status","artwork_url",
          "slug","scrape_reviews","date_scraped","scrape_failed","dead",
          "sku","req_version","req_device","has_game_center","is_mac",
          "languages","support_url","license_url","link_apps","scrape_review_delay",
          "requirements","app_store_notes","bundle_id","product_type","bundle_product_count",
          "family_sharing","purchased_separately_price","seller","required_devices","has_imsg",
          "is_hidden_from_springboard","subtitle","promotional_text","editorial_badge_type","editorial_badge_name",
          "only_32_bit","class","installs","require_os","downloads_chart_url",
          "video_url","icon_url","banner_image_url","permissions","whats_new",
          "related_apps","also_installed_apps","more_from_developer_apps","is_publisher_top","publisher_email",
          "scrape_review_status","company_code","source")
          .write
          .format("carbondata")
          .option("tableName", tableName)
          .option("compress", "true")
          .mode(SaveMode.Append)
          .save()

        // The elapsed time covers both the count and the write for this batch. The %1d format
        // prints the integer-divided seconds.
        val _totalTime = System.currentTimeMillis() - _start
        logger.warn(f"Get ${_s3_count} rows for batch_id:${bid} in time: ${_totalTime/1000}%1d s")
      }
    }

    // The total covers both markets and every batch, including the SHOW commands run at the start.
    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading ${tableName} data in time: ${totalTime/1000}%1d s")
    logger.warn(s"${logTracer}")
  }

  /**
   * Appends rating Parquet data into tableName, one start_date at a time, for the days between
   * startDate and endDate. The bounds are inclusive. Only days that actually occur in the data are
   * loaded, in ascending order. The target is the rating table that rating_ddl defines.
   */
  def rating_load(carbon: SparkSession, logger: Logger, startDate: String, endDate: String, tableName: String = "rating"): Unit = {
    val logTracer = "*" * 1000
    logger.warn(s"${logTracer}")
    carbon.sql("SHOW TABLES").show(false)
    carbon.sql(s"SHOW DATAMAP ON TABLE ${tableName}").show(false)

    logger.warn(s"Start loading rating data for start_date between ${startDate} AND ${endDate}")
    val start = System.currentTimeMillis()
    import carbon.implicits._

    // This read is lazy and not cached, so each day's count and write rescans the Parquet source
    // with that day's filter.
    val df = carbon.read.parquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.rating.v1/dimension/")
    // getDate(0) requires start_date to be a date column. Its toString gives the yyyy-MM-dd form,
    // so sorting these strings orders the days chronologically. BETWEEN includes both bounds, and
    // reversed bounds give an empty list, so nothing is written.
    val selectedDates = df.where(s"start_date between '${startDate}' AND '${endDate}'").select("start_date").distinct().map(_.getDate(0).toString).collect().toList.sorted
    selectedDates.foreach{date =>
      val _start = System.currentTimeMillis()
      // The day filter is on start_date, while the timestamp conversion below works on the
      // separate date column of the same rows.
      val _df = df.where(s"start_date='${date}'")
      val _s3_count = _df.count.toString
      // to_timestamp with pattern yyyy-MM-dd returns null for strings it cannot parse. In the
      // chain below, the parsed column replaces date under the same name. na.fill(0L) then
      // replaces nulls in numeric columns only, and repartition(4, ...) makes each day's write run
      // as 4 tasks grouped by the hash of the given expression.
      val _ts = to_timestamp($"date", "yyyy-MM-dd")
      // Convert date string to timestamp
      _df.withColumn("ts", _ts).drop("date").withColumnRenamed("ts", "date")
        .na.fill(0L)
        .repartition(4, $"device_code" + $"granularity")
        .write
        .format("carbondata")
        .option("tableName", tableName)
        .option("compress", "true")
        .mode(SaveMode.Append)
        .save()

      // The per-day time covers the count and the write of that day only.
      val _totalTime = System.currentTimeMillis() - _start
      logger.warn(f"Get ${_s3_count} rows on day:$date in time: ${_totalTime/1000}%1d s")
    }

    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading rating data between date ${startDate} AND ${endDate} in time: ${totalTime/1000}%1d s")
    logger.warn(s"${logTracer}")
  }

  /**
   * Works like store_load but reads the cube metric Parquet into storev3_cube by default, with 3
   * write partitions keyed on device_code. Once the loop reaches one fixed day, it also runs
   * ANALYZE TABLE so the cost-based optimizer has column statistics. The table must exist first,
   * as store_cube_ddl creates it.
   */
  def store_cube_load(carbon: SparkSession, logger: Logger, startDate: String, endDate: String, tableName: String = "storev3_cube"): Unit = {
    val logTracer = "*" * 1000
    logger.warn(s"${logTracer}")
    carbon.sql("SHOW TABLES").show(false)
    carbon.sql(s"SHOW DATAMAP ON TABLE ${tableName}").show(false)

    logger.warn(s"Start loading ${tableName} data between date ${startDate} AND ${endDate}")
    val start = System.currentTimeMillis()
    import carbon.implicits._

    val df = carbon.read.parquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.storeint.cube.v1/metric/")
    // The day list is the distinct date values in the inclusive range, as yyyy-MM-dd strings
    // sorted ascending. This string form is also what the ANALYZE check further down compares
    // against.
    val selectedDates = df.where(s"date between '${startDate}' AND '${endDate}'").select("date").distinct().map(_.getDate(0).toString).collect().toList.sorted
    selectedDates.foreach{date =>
      logger.warn(s"Start load data on day:$date")
      val _start = System.currentTimeMillis()
      val _df = df.where(s"date='${date}'")
      val _s3_count = _df.count.toString
      // Only the one listed device code is rewritten to the other. Every other value passes
      // through unchanged, and so does null, because a null comparison is not true and falls to
      // otherwise.
      val _dv = when($"device_code" === "android-all", "android-phone").otherwise($"device_code")
      // Date strings that do not match yyyy-MM-dd become null timestamps. The new column then
      // takes over the name date, as in store_load.
      val _ts = to_timestamp($"date", "yyyy-MM-dd")
      // Two data type convert
      _df.withColumn("ts", _ts).drop("date").withColumnRenamed("ts", "date")
        // Map android-all to android-phone
        .withColumn("dv", _dv).drop("device_code").withColumnRenamed("dv", "device_code")
        .na.fill(0L)
        .repartition(3, $"device_code")
        .write
        .format("carbondata")
        .option("tableName", tableName)
        .option("compress", "true")
        .mode(SaveMode.Append)
        .save()

      val _totalTime = System.currentTimeMillis() - _start
      logger.warn(f"Get ${_s3_count} rows on day:$date in time: ${_totalTime/1000}%1d s")

      // Analyze the table only once, after loading 2018-09-01
      if (date == "2018-09-01") {
        // The statistics step runs only if that fixed day is among the selected dates, meaning it
        // is inside the requested range and present in the data. A run whose range excludes it
        // never analyzes. The step runs after that day's append, so the rows just loaded are
        // included.
        val _cstart = System.currentTimeMillis()
        logger.warn("Start analyze table")
        // Computes column statistics for the seven listed columns. With histogram statistics
        // enabled in carbonSession, these also include histograms that the cost-based optimizer
        // and join reordering read.
        carbon.sql(s"ANALYZE TABLE ${tableName} COMPUTE STATISTICS FOR COLUMNS granularity,market_code,device_code,country_code,date,category_id,product_id")
        val _ctotalTime = System.currentTimeMillis() - _cstart
        logger.warn(f"Finish analyze table in time: ${_ctotalTime/1000}%1d s")
      }
    }

    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading store data between date ${startDate} AND ${endDate} in time: ${totalTime/1000}%1d s")
    logger.warn(s"${logTracer}")
  }

  /**
   * Despite its log messages it reads no files and appends no rows. It only runs an 'mv' datamap
   * definition over one fixed month of tableName and logs the SQL and the elapsed time. Because of
   * IF NOT EXISTS, a second call leaves the existing datamap as it is.
   */
  def store_load_step2(carbon: SparkSession, logger: Logger, tableName: String = "storev3"): Unit = {
    val logTracer = "*" * 1000
    logger.warn(s"${logTracer}")
    val start = System.currentTimeMillis()
    carbon.sql("SHOW TABLES").show(false)
    carbon.sql(s"SHOW DATAMAP ON TABLE ${tableName}").show(false)
    logger.warn(s"Start loading data for datamap of ${tableName}")
    // The month aggregate is grouped by five dimensions without date, so the datamap has one row
    // per market, device, country, category and product combination for that fixed range.
    // tableName is interpolated into both ON and FROM.
    val createMvMonthProductTableSql =
      s"""
                                                    | CREATE DATAMAP IF NOT EXISTS agg_product_by_month_201609 ON TABLE ${tableName}
                                                    | USING 'mv'
                                                    | AS SELECT market_code, device_code, country_code, category_id, product_id,
                                                    | COUNT(product_id),
                                                    | SUM(est_free_app_download), MIN(est_free_app_download), MAX(est_free_app_download),
                                                    | SUM(est_paid_app_download), MIN(est_paid_app_download), MAX(est_paid_app_download),
                                                    | SUM(est_revenue), MIN(est_revenue), MAX(est_revenue)
                                                    | FROM ${tableName}
                                                    | WHERE date BETWEEN '2016-09-01' AND '2016-09-30'
                                                    | GROUP BY market_code, device_code, country_code, category_id, product_id
      """.stripMargin
    // The full statement is logged before it runs, so a failing definition can be read back from
    // the log.
    logger.warn(createMvMonthProductTableSql)
    carbon.sql(createMvMonthProductTableSql)
    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading data for datamap of ${tableName} in time: ${totalTime/1000}%1d s")
    logger.warn(s"${logTracer}")
  }

  /**
   * Appends every date in the basic-KPI Parquet into the fixed table usage_basickpi, one day at a
   * time. Unlike the other daily loaders it takes no date range and does no count, null fill or
   * repartition. Its separator is 100 asterisks instead of 1000. The table has to exist first, as
   * basickpi_ddl creates it.
   */
  def basickpi_load(carbon: SparkSession, logger: Logger): Unit = {
    val logTracer = "*" * 100
    logger.warn(s"${logTracer}")
    carbon.sql("SHOW TABLES").show(false)
    carbon.sql("SHOW DATAMAP ON TABLE usage_basickpi").show(false)

    logger.warn("Start loading usage_basickpi data")
    val start = System.currentTimeMillis()
    import org.apache.spark.sql.functions.to_timestamp
    import carbon.implicits._

    val df = carbon.read.parquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.usageint.basickpi.v1/metric/")
    // With no where clause, every distinct date in the whole dataset is collected to the driver
    // and then loaded in ascending order.
    val selectedDates = df.select("date").distinct().map(_.getDate(0).toString).collect().toList.sorted
    selectedDates.foreach{date =>
      val _start = System.currentTimeMillis()
      val _df = df.where(s"date='${date}'")

      // Unparseable date strings become null timestamps. Because there is no na.fill step, null
      // measures are written as they are.
      val _ts = to_timestamp($"date", "yyyy-MM-dd")
      // Convert date string to timestamp
      _df.withColumn("ts", _ts).drop("date").withColumnRenamed("ts", "date")
        .write
        .format("carbondata")
        .option("tableName", "usage_basickpi")
        .option("compress", "true")
        .mode(SaveMode.Append)
        .save()

      // This log line reports only the time, because this loader never counts rows.
      val _totalTime = System.currentTimeMillis() - _start
      logger.warn(f"Done day:$date in time: ${_totalTime/1000}%1d s")
    }

    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading usage_basickpi data in time: ${totalTime/1000}%1d s")
    logger.warn(s"${logTracer}")
  }

  /**
   * Appends the whole retention Parquet dataset into usage_retention in one write instead of one
   * per day. There are no separator lines and no SHOW output. The table must already exist, as
   * retention_ddl creates it.
   */
  def retention_load(carbon: SparkSession, logger: Logger): Unit = {
    val start = System.currentTimeMillis()
    import org.apache.spark.sql.functions.to_timestamp
    import carbon.implicits._

    val retentionDS = carbon.read.parquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.usageint.retention.v1/metric/")
    // Counting the full dataset is an extra scan before the write scans it again. The result is
    // used only in the final log line.
    val s3_count = retentionDS.count().toString
    // The same conversion as in the daily loaders. The parsed timestamp replaces date under its
    // old name, and strings that do not fit yyyy-MM-dd become null.
    val _ts = to_timestamp($"date", "yyyy-MM-dd")

    retentionDS.withColumn("ts", _ts).drop("date").withColumnRenamed("ts", "date")
      .write
      .format("carbondata")
      .option("tableName", "usage_retention")
      .option("compress", "true")
      .mode(SaveMode.Append)
      .save()

    // One elapsed time covers both the count and the single write.
    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading ${s3_count} rows retention data in time: ${totalTime/1000}%1d s")
  }

  /**
   * The loader that main calls. It appends the store metric Parquet into tableName for each day
   * between startDate and endDate. Each day is counted, its date is turned into a timestamp, one
   * device code is remapped, numeric nulls become 0, and the rows are written as five partitions.
   * Days run in ascending order, and each save is its own append load on the table that store_ddl
   * creates.
   */
  def store_load(carbon: SparkSession, logger: Logger, startDate: String, endDate: String, tableName: String = "storev4"): Unit = {
    val logTracer = "*" * 1000
    logger.warn(s"${logTracer}")
    carbon.sql("SHOW TABLES").show(false)
    carbon.sql(s"SHOW DATAMAP ON TABLE ${tableName}").show(false)

    logger.warn(s"Start loading $tableName data between date ${startDate} AND ${endDate}")
    val start = System.currentTimeMillis()
    import org.apache.spark.sql.functions.to_timestamp
    import carbon.implicits._

    // Read lazily and not cached. Each day below filters this same plan again, so every iteration
    // rescans the source with its own predicate.
    val df = carbon.read.parquet("s3a://b2b-prod-int-data-pipeline-unified/unified/app-ss.storeint.v1/metric/")
    // Example: for a three-day range where the middle day has no rows, BETWEEN (inclusive) plus
    // distinct gives two dates, so only two appends happen. getDate(0) needs date to be a date
    // column.
    val selectedDates = df.where(s"date between '${startDate}' AND '${endDate}'").select("date").distinct().map(_.getDate(0).toString).collect().toList.sorted
    selectedDates.foreach{date =>
      val _start = System.currentTimeMillis()
      // One day's rows. This filter compares the date column with the yyyy-MM-dd string that came
      // out of the date list.
      val _df = df.where(s"date='${date}'")
      // count runs before the write and scans that day a second time. Its only use is the per-day
      // log line.
      val _s3_count = _df.count.toString
      // The listed code is mapped to its replacement. Any other value, including null, falls to
      // otherwise and stays as it is.
      val _dv = when($"device_code" === "android-all", "android-phone").otherwise($"device_code")
      // In the chain below, repartition(5, ...) makes each day's write run as five tasks grouped
      // by the hash of the given expression. Each day's save is a separate append load. With auto
      // load merge and the "2,2" threshold set in carbonSession, these loads are merged as they
      // accumulate.
      val _ts = to_timestamp($"date", "yyyy-MM-dd")

      // Convert date string to timestamp
      _df.withColumn("ts", _ts).drop("date").withColumnRenamed("ts", "date")
        // Map android-all to android-phone
        .withColumn("dv", _dv).drop("device_code").withColumnRenamed("dv", "device_code")
        // Fill null by 0 to avoid Integer field has null
        .na.fill(0L)
        .repartition(5, $"device_code" + $"country_code")
        .write
        .format("carbondata")
        .option("tableName", tableName)
        .option("compress", "true")
        .mode(SaveMode.Append)
        .save()

      // The per-day time covers that day's count and write.
      val _totalTime = System.currentTimeMillis() - _start
      logger.warn(f"Get ${_s3_count} rows on day:$date in time: ${_totalTime/1000}%1d s")
    }

    // The total includes the first distinct scan that built the date list, as well as every day's
    // work.
    val totalTime = System.currentTimeMillis() - start
    logger.warn(f"Finish loading store data between date ${startDate} AND ${endDate} in time: ${totalTime/1000}%1d s")
    logger.warn(s"${logTracer}")
  }

  /**
   * Defines storev3_cube, the default target of store_cube_load. granularity leads SORT_COLUMNS,
   * then the string dimensions, date and product_id. The ten aggregate measures skip inverted
   * indexes, and only the four string dimensions get a local dictionary. Because of IF NOT EXISTS,
   * an existing table with a different schema is left unchanged.
   */
  def store_cube_ddl(carbon: SparkSession) = {
    val createStoreTableSql =
    s"""
       | CREATE TABLE IF NOT EXISTS storev3_cube(
       | granularity STRING,
       | market_code STRING,
       | device_code STRING,
       | country_code STRING,
       | category_id INTEGER,
       | product_id LONG,
       | date TIMESTAMP,
       | count_product INTEGER,
       | sum_est_free_app_download LONG,
       | sum_est_paid_app_download LONG,
       | sum_est_revenue LONG,
       | min_est_free_app_download LONG,
       | min_est_paid_app_download LONG,
       | min_est_revenue LONG,
       | max_est_free_app_download LONG,
       | max_est_paid_app_download LONG,
       | max_est_revenue LONG
       | )
       | STORED BY 'carbondata'
       | TBLPROPERTIES(
       | 'SORT_COLUMNS'='granularity, market_code, device_code, country_code, category_id, date, product_id',
       | 'NO_INVERTED_INDEX'='count_product, sum_est_free_app_download, sum_est_paid_app_download, sum_est_revenue, min_est_free_app_download, min_est_paid_app_download, min_est_revenue, max_est_free_app_download, max_est_paid_app_download, max_est_revenue',
       | 'LOCAL_DICTIONARY_ENABLE'='true',
       | 'LOCAL_DICTIONARY_THRESHOLD'='1000',
       | 'LOCAL_DICTIONARY_INCLUDE'='granularity, market_code, device_code, country_code',
       | 'SORT_SCOPE'='LOCAL_SORT',
       | 'CACHE_LEVEL'='BLOCKLET',
       | 'TABLE_BLOCKSIZE'='256'
       | )
       |
      """.stripMargin

    // The statement is run without being logged, unlike rating_ddl, which logs its SQL first.
    carbon.sql(createStoreTableSql)
  }

  /**
   * Defines the rating table that rating_load appends into. Rows are sorted by the string
   * dimensions, then date, product_id and product_version_id. The fifteen star-count measures skip
   * inverted indexes. The SQL is logged before it runs. An existing table of that name is kept as
   * it is.
   */
  def rating_ddl(carbon: SparkSession, logger: Logger): Unit = {
    val createRatingTableSql =
      s"""
         | CREATE TABLE IF NOT EXISTS rating(
         |  granularity STRING,
         |  market_code STRING,
         |  device_code STRING,
         |  country_code STRING,
         |  date TIMESTAMP,
         |  product_id LONG,
         |  product_version_id LONG,
         |  all_one_star INTEGER,
         |  all_two_star INTEGER,
         |  all_three_star INTEGER,
         |  all_four_star INTEGER,
         |  all_five_star INTEGER,
         |  cur_one_star INTEGER,
         |  cur_two_star INTEGER,
         |  cur_three_star INTEGER,
         |  cur_four_star INTEGER,
         |  cur_five_star INTEGER,
         |  one_star INTEGER,
         |  two_star INTEGER,
         |  three_star INTEGER,
         |  four_star INTEGER,
         |  five_star INTEGER
         | )
         | STORED BY 'carbondata'
         | TBLPROPERTIES(
         | 'SORT_COLUMNS'='granularity, market_code, device_code, country_code, date, product_id, product_version_id',
         | 'NO_INVERTED_INDEX'='all_one_star, all_two_star, all_three_star, all_four_star, all_five_star, cur_one_star, cur_two_star, cur_three_star, cur_four_star, cur_five_star, one_star, two_star, three_star, four_star, five_star',
         | 'LOCAL_DICTIONARY_ENABLE'='true',
         | 'LOCAL_DICTIONARY_THRESHOLD'='1000',
         | 'LOCAL_DICTIONARY_INCLUDE'='granularity, market_code, device_code, country_code',
         | 'SORT_SCOPE'='LOCAL_SORT',
         | 'CACHE_LEVEL'='BLOCKLET',
         | 'TABLE_BLOCKSIZE'='256',
         | 'GLOBAL_SORT_PARTITIONS'='1'
         | )
      """.stripMargin
    logger.warn(createRatingTableSql)
    carbon.sql(createRatingTableSql)
  }

  /**
   * Drops the table on every call, so all loaded rows are lost and the CREATE always runs.
   */
  def product_ddl(carbon: SparkSession, tableName: String = "productv4") = {
    // show() prints the result of the DROP. With IF EXISTS, a missing table is not an error.
    carbon.sql(s"DROP TABLE IF EXISTS ${tableName}").show()

    // Product columns go under three encodings. SORT_COLUMNS starts with market_code and status.
    // DICTIONARY_INCLUDE gives market_code and country_code a global dictionary, and the long text
    // fields are declared as LONG_STRING_COLUMNS. Nearly all other non-sort columns skip inverted
    // indexes. The column list matches the select order in product_load.
    carbon.sql(
      s"""
         |CREATE TABLE IF NOT EXISTS ${tableName}(
         |market_code STRING,
         |product_id LONG,
         |country_code STRING,
         |category_id LONG,
         |company_id LONG,
         |name STRING,
         |company STRING,
         |release_date STRING,
         |price DOUBLE,
         |version STRING,
         |description STRING,
         |ss_urls STRING,
         |size DOUBLE,
         |web_urls STRING,
         |created STRING,
         |content_rating STRING,
         |privacy_policy_url STRING,
         |last_updated STRING,
         |has_iap BOOLEAN,
         |status LONG,
         |current_release_date STRING,
         |original_price DOUBLE,
         |sensitive_status LONG,
         |artwork_url STRING,
         |slug STRING,
         |scrape_reviews BOOLEAN,
         |date_scraped STRING,
         |scrape_failed LONG,
         |dead BOOLEAN,
         |sku STRING,
         |req_version STRING,
         |req_device LONG,
         |has_game_center BOOLEAN,
         |is_mac BOOLEAN,
         |languages STRING,
         |support_url STRING,
         |license_url STRING,
         |link_apps STRING,
         |scrape_review_delay LONG,
         |requirements STRING,
         |app_store_notes STRING,
         |bundle_id STRING,
         |product_type LONG,
         |bundle_product_count LONG,
         |family_sharing BOOLEAN,
         |purchased_separately_price DOUBLE,
         |seller STRING,
         |required_devices STRING,
         |has_imsg BOOLEAN,
         |is_hidden_from_springboard BOOLEAN,
         |subtitle STRING,
         |promotional_text STRING,
         |editorial_badge_type STRING,
         |editorial_badge_name STRING,
         |only_32_bit BOOLEAN,
         |class STRING,
         |installs STRING,
         |require_os STRING,
         |downloads_chart_url STRING,
         |video_url STRING,
         |icon_url STRING,
         |banner_image_url STRING,
         |permissions STRING,
         |whats_new STRING,
         |related_apps STRING,
         |also_installed_apps STRING,
         |more_from_developer_apps STRING,
         |is_publisher_top BOOLEAN,
         |publisher_email STRING,
         |scrape_review_status LONG,
         |company_code STRING,
         |source STRING)
         |STORED BY 'carbondata'
         |TBLPROPERTIES(
         |'SORT_COLUMNS'='market_code, status, country_code, category_id, product_id, company_id',
         |'NO_INVERTED_INDEX'='name, company, release_date, artwork_url, slug, scrape_reviews, price, version, date_scraped, scrape_failed, sku, size, req_version, languages, created, support_url, license_url, scrape_review_delay, last_updated, bundle_id, bundle_product_count, family_sharing, purchased_separately_price, seller, required_devices, current_release_date, original_price, subtitle, promotional_text, editorial_badge_type, editorial_badge_name, installs, video_url, icon_url, banner_image_url, company_code, source',
         |'DICTIONARY_INCLUDE'='market_code,country_code',
         |'LONG_STRING_COLUMNS'='description, downloads_chart_url, permissions, whats_new, web_urls, related_apps, also_installed_apps, more_from_developer_apps, privacy_policy_url, publisher_email, ss_urls, link_apps, content_rating, requirements, app_store_notes',
         |'SORT_SCOPE'='LOCAL_SORT',
         |'CACHE_LEVEL'='BLOCKLET',
         |'TABLE_BLOCKSIZE'='256')
       """.stripMargin)

    // A Lucene text index over name and company. It has no IF NOT EXISTS, so it relies on the
    // fresh table created just above and is in place before any product_load append.
    carbon.sql(
      s"""
         |CREATE DATAMAP lucene_for_name_company_v1
         |ON TABLE ${tableName}
         |USING 'lucene'
         |DMPROPERTIES ('INDEX_COLUMNS' = 'name, company', 'SPLIT_BLOCKLET'='true', 'FLUSH_CACHE'='1g')
       """.stripMargin)

    // A bloom filter datamap on class. With BLOOM_FPP set as the false-positive target and
    // BLOOM_COMPRESS on, equality filters on class can skip blocklets whose filter rules out the
    // value.
    carbon.sql(
      s"""
         |CREATE DATAMAP bloom_for_class_v1
         |ON TABLE ${tableName}
         |USING 'bloomfilter'
         |DMPROPERTIES ('INDEX_COLUMNS' = 'class', 'BLOOM_SIZE'='64000', 'BLOOM_FPP'='0.00001', 'BLOOM_COMPRESS'='true')
       """.stripMargin)
  }

  /**
   * The DDL step main runs before store_load. It creates the base table and four timeseries
   * datamaps over it: day, month and year without product_id, and month with product_id. Every
   * statement uses IF NOT EXISTS, so running main again leaves the existing table and datamaps
   * unchanged.
   */
  def store_ddl(carbon: SparkSession, tableName: String = "storev4"): Unit = {
    // The base store schema. The three estimate measures skip inverted indexes, and market_code,
    // device_code and country_code get local dictionaries. Rows are sorted by market, device,
    // country, category, date and then product.
    val createStoreTableSql =
    s"""
                                 | CREATE TABLE IF NOT EXISTS $tableName(
                                 | market_code STRING,
                                 | device_code STRING,
                                 | country_code STRING,
                                 | category_id INTEGER,
                                 | product_id LONG,
                                 | date TIMESTAMP,
                                 | est_free_app_download LONG,
                                 | est_paid_app_download LONG,
                                 | est_revenue LONG
                                 | )
                                 | STORED BY 'carbondata'
                                 | TBLPROPERTIES(
                                 | 'SORT_COLUMNS'='market_code, device_code, country_code, category_id, date, product_id',
                                 | 'NO_INVERTED_INDEX'='est_free_app_download, est_paid_app_download, est_revenue',
                                 | 'LOCAL_DICTIONARY_ENABLE'='true',
                                 | 'LOCAL_DICTIONARY_THRESHOLD'='1000',
                                 | 'LOCAL_DICTIONARY_INCLUDE'='market_code, device_code, country_code',
                                 | 'SORT_SCOPE'='LOCAL_SORT',
                                 | 'CACHE_LEVEL'='BLOCKLET',
                                 | 'TABLE_BLOCKSIZE'='256'
                                 | )
      """.stripMargin

    carbon.sql(createStoreTableSql)

    // A day-level rollup on date. It groups by the four string and category dimensions without
    // product_id, so COUNT(product_id) is the number of product rows in each group. Sum, min and
    // max are kept for each estimate.
    val createTimeSeriesDayNoProductTableSql =
      s"""
                                                    | CREATE DATAMAP IF NOT EXISTS agg_by_day ON TABLE $tableName
                                                    | USING 'timeSeries'
                                                    | DMPROPERTIES (
                                                    | 'EVENT_TIME'='date',
                                                    | 'DAY_GRANULARITY'='1')
                                                    | AS SELECT date, market_code, device_code, country_code, category_id,
                                                    | COUNT(product_id),
                                                    | SUM(est_free_app_download), MIN(est_free_app_download), MAX(est_free_app_download),
                                                    | SUM(est_paid_app_download), MIN(est_paid_app_download), MAX(est_paid_app_download),
                                                    | SUM(est_revenue), MIN(est_revenue), MAX(est_revenue)
                                                    | FROM $tableName
                                                    | GROUP BY date, market_code, device_code, country_code, category_id
      """.stripMargin
    carbon.sql(createTimeSeriesDayNoProductTableSql)

    // The same aggregates and grouping as the day datamap, but rolled up to months through
    // MONTH_GRANULARITY on the event time.
    val createTimeSeriesMonthNoProductTableSql =
      s"""
                                                    | CREATE DATAMAP IF NOT EXISTS agg_by_month ON TABLE $tableName
                                                    | USING 'timeSeries'
                                                    | DMPROPERTIES (
                                                    | 'EVENT_TIME'='date',
                                                    | 'MONTH_GRANULARITY'='1')
                                                    | AS SELECT date, market_code, device_code, country_code, category_id,
                                                    | COUNT(product_id),
                                                    | SUM(est_free_app_download), MIN(est_free_app_download), MAX(est_free_app_download),
                                                    | SUM(est_paid_app_download), MIN(est_paid_app_download), MAX(est_paid_app_download),
                                                    | SUM(est_revenue), MIN(est_revenue), MAX(est_revenue)
                                                    | FROM $tableName
                                                    | GROUP BY date, market_code, device_code, country_code, category_id
      """.stripMargin
    carbon.sql(createTimeSeriesMonthNoProductTableSql)

    // The same grouping at year granularity. Together with the day and month datamaps it covers
    // all three timeseries levels without product_id.
    val createTimeSeriesYearNoProductTableSql =
      s"""
                                                   | CREATE DATAMAP IF NOT EXISTS agg_by_year ON TABLE $tableName
                                                   | USING 'timeSeries'
                                                   | DMPROPERTIES (
                                                   | 'EVENT_TIME'='date',
                                                   | 'YEAR_GRANULARITY'='1')
                                                   | AS SELECT date, market_code, device_code, country_code, category_id,
                                                   | COUNT(product_id),
                                                   | SUM(est_free_app_download), MIN(est_free_app_download), MAX(est_free_app_download),
                                                   | SUM(est_paid_app_download), MIN(est_paid_app_download), MAX(est_paid_app_download),
                                                   | SUM(est_revenue), MIN(est_revenue), MAX(est_revenue)
                                                   | FROM $tableName
                                                   | GROUP BY date, market_code, device_code, country_code, category_id
      """.stripMargin
    carbon.sql(createTimeSeriesYearNoProductTableSql)

    // The only datamap here that keeps product_id in its grouping. Monthly queries that also group
    // or filter by product can therefore use it, while the month datamap above cannot.
    val createTimeSeriesMonthProductTableSql =
      s"""
                                                    | CREATE DATAMAP IF NOT EXISTS agg_by_month_and_product ON TABLE $tableName
                                                    | USING 'timeSeries'
                                                    | DMPROPERTIES (
                                                    | 'EVENT_TIME'='date',
                                                    | 'MONTH_GRANULARITY'='1')
                                                    | AS SELECT date, market_code, device_code, country_code, category_id, product_id,
                                                    | COUNT(product_id),
                                                    | SUM(est_free_app_download), MIN(est_free_app_download), MAX(est_free_app_download),
                                                    | SUM(est_paid_app_download), MIN(est_paid_app_download), MAX(est_paid_app_download),
                                                    | SUM(est_revenue), MIN(est_revenue), MAX(est_revenue)
                                                    | FROM $tableName
                                                    | GROUP BY date, market_code, device_code, country_code, category_id, product_id
      """.stripMargin
    carbon.sql(createTimeSeriesMonthProductTableSql)
  }

  /**
   * Creates storev3 with the same columns as store_ddl. store_ddl3 also creates storev3 with IF
   * NOT EXISTS, so whichever of the two runs first decides the definition. The only difference is
   * that here category_id comes before date in SORT_COLUMNS.
   */
  def store_ddl2(carbon: SparkSession): Unit = {
    val createStoreTableSql =
      s"""
                                 | CREATE TABLE IF NOT EXISTS storev3(
                                   | market_code STRING,
                                   | device_code STRING,
                                   | country_code STRING,
                                   | category_id INTEGER,
                                   | product_id LONG,
                                   | date TIMESTAMP,
                                   | est_free_app_download LONG,
                                   | est_paid_app_download LONG,
                                   | est_revenue LONG
                                 | )
                                 | STORED BY 'carbondata'
                                 | TBLPROPERTIES(
                                   | 'SORT_COLUMNS'='market_code, device_code, country_code, category_id, date, product_id',
                                   | 'NO_INVERTED_INDEX'='est_free_app_download, est_paid_app_download, est_revenue',
                                   | 'LOCAL_DICTIONARY_ENABLE'='true',
                                   | 'LOCAL_DICTIONARY_THRESHOLD'='1000',
                                   | 'LOCAL_DICTIONARY_INCLUDE'='market_code, device_code, country_code',
                                   | 'SORT_SCOPE'='LOCAL_SORT',
                                   | 'CACHE_LEVEL'='BLOCKLET',
                                   | 'TABLE_BLOCKSIZE'='256',
                                 |   'GLOBAL_SORT_PARTITIONS'='3'
                                 | )
      """.stripMargin

    carbon.sql(createStoreTableSql)
  }

  /**
   * The variant of the storev3 definition with date before category_id in SORT_COLUMNS. It prints
   * the table description afterwards, so the log shows which definition actually exists.
   */
  def store_ddl3(carbon: SparkSession) = {
    val createStoreTableSql =
    s"""
                                 | CREATE TABLE IF NOT EXISTS storev3(
                                 | market_code STRING,
                                 | device_code STRING,
                                 | country_code STRING,
                                 | category_id INTEGER,
                                 | product_id LONG,
                                 | date TIMESTAMP,
                                 | est_free_app_download LONG,
                                 | est_paid_app_download LONG,
                                 | est_revenue LONG
                                 | )
                                 | STORED BY 'carbondata'
                                 | TBLPROPERTIES(
                                 | 'SORT_COLUMNS'='market_code, device_code, country_code, date, category_id, product_id',
                                 | 'NO_INVERTED_INDEX'='est_free_app_download, est_paid_app_download, est_revenue',
                                 | 'LOCAL_DICTIONARY_ENABLE'='true',
                                 | 'LOCAL_DICTIONARY_THRESHOLD'='1000',
                                 | 'LOCAL_DICTIONARY_INCLUDE'='market_code, device_code, country_code',
                                 | 'SORT_SCOPE'='LOCAL_SORT',
                                 | 'CACHE_LEVEL'='BLOCKLET',
                                 | 'TABLE_BLOCKSIZE'='256',
                                 | 'GLOBAL_SORT_PARTITIONS'='3'
                                 | )
      """.stripMargin

    carbon.sql(createStoreTableSql)

    // DESCRIBE FORMATTED prints up to 100 untruncated rows, including the table properties and
    // sort columns of whichever storev3 definition won.
    carbon.sql("describe formatted storev3").show(100, truncate=false)
  }

  /**
   * Creates usage_retention and a monthly timeseries datamap named preagg over it, then times one
   * sample query against the table. The base table uses GLOBAL_SORT with one sort partition, which
   * sorts each load as a whole instead of within each task.
   */
  def retention_ddl(carbon: SparkSession) = {
    // A plain string without the s prefix and without margin bars, so stripMargin leaves the
    // indentation in place. The SQL parser ignores that whitespace.
    val createRetentionSql =
      """CREATE TABLE IF NOT EXISTS usage_retention (
                               product_id LONG,
                               country_code STRING,
                               device_code STRING,
                               market_code STRING,
                               dim_age_id INTEGER,
                               dim_gender_id INTEGER,
                               date TIMESTAMP,
                               est_retention_d0 DOUBLE,
                               est_retention_d1 DOUBLE,
                               est_retention_d2 DOUBLE,
                               est_retention_d3 DOUBLE,
                               est_retention_d4 DOUBLE,
                               est_retention_d5 DOUBLE,
                               est_retention_d6 DOUBLE,
                               est_retention_d7 DOUBLE,
                               est_retention_d14 DOUBLE,
                               est_retention_d30 DOUBLE
                             )
                             STORED BY 'carbondata'
                             TBLPROPERTIES(
                               'SORT_COLUMNS'='market_code, device_code, dim_age_id, dim_gender_id, country_code, date, product_id',
                               'NO_INVERTED_INDEX'='est_retention_d0, est_retention_d1, est_retention_d2, est_retention_d3, est_retention_d4, est_retention_d5, est_retention_d6, est_retention_d7, est_retention_d14, est_retention_d30',
                               'LOCAL_DICTIONARY_ENABLE'='true',
                               'SORT_SCOPE'='GLOBAL_SORT',
                               'LOCAL_DICTIONARY_THRESHOLD'='1000',
                               'LOCAL_DICTIONARY_INCLUDE'='market_code, device_code, country_code',
                               'CACHE_LEVEL'='BLOCKLET',
                               'TABLE_BLOCKSIZE'='256',
                               'GLOBAL_SORT_PARTITIONS'='1'
                             )
      """.stripMargin
    carbon.sql(createRetentionSql)

    // Monthly averages of each retention measure, with COUNT(product_id) per group. Queries on
    // usage_retention that filter or group with timeseries(date, 'month') can be answered from it.
    val createTimeSeriesMonthProductTableSql =
      """
                                      | CREATE DATAMAP IF NOT EXISTS preagg ON TABLE usage_retention
                                      | USING 'timeSeries'
                                      | DMPROPERTIES (
                                      | 'EVENT_TIME'='date',
                                      | 'MONTH_GRANULARITY'='1'
                                      | )
                                      | AS SELECT date, market_code, device_code, dim_age_id, dim_gender_id, country_code, date, product_id,
                                      | COUNT(product_id),
                                      | AVG(est_retention_d0),AVG(est_retention_d1),AVG(est_retention_d2),AVG(est_retention_d3),AVG(est_retention_d4),AVG(est_retention_d5),AVG(est_retention_d6),AVG(est_retention_d7),AVG(est_retention_d14),AVG(est_retention_d30)
                                      | FROM usage_retention
                                      | GROUP BY date, market_code, device_code, dim_age_id, dim_gender_id, country_code, date, product_id
      """.stripMargin

    carbon.sql(createTimeSeriesMonthProductTableSql)

    import org.apache.spark.sql.CarbonSession._
    // SparkSession.time runs the block and prints the elapsed milliseconds. Because show is inside
    // the block, the time covers both running the query and printing its rows.
    carbon.time {
      carbon.sql(
        """
         |SELECT product_id, AVG(est_retention_d30) as average_thirty_day_retention
         |FROM usage_retention
         |WHERE country_code in ('US') and market_code in ('google-play') and timeseries(date, 'month') BETWEEN '2016-09-01' AND '2016-12-01' AND product_id in (20600000000057)
         |GROUP BY product_id, country_code, market_code
       """.stripMargin
      ).show(false)
    }
  }

  /**
   * Creates usage_basickpi and a monthly timeseries datamap named preagg over it, then times one
   * sample monthly-average query. The datamap has the same name as retention_ddl's but lives on a
   * different table. granularity is both a local-dictionary column and the first sort column.
   */
  def basickpi_ddl(carbon: SparkSession) = {
    val createSql =
      """
         CREATE TABLE IF NOT EXISTS usage_basickpi (
           product_id LONG,
           country_code STRING,
           device_code STRING,
           market_code STRING,
           date TIMESTAMP,
           granularity STRING,
           est_usage_penetration DOUBLE,
           est_install_penetration DOUBLE,
           est_open_rate DOUBLE,
           est_average_active_users DOUBLE,
           est_total_time DOUBLE,
           est_total_sessions DOUBLE,
           est_average_session_per_user DOUBLE,
           est_average_session_duration DOUBLE,
           est_average_time_per_user DOUBLE,
           est_average_active_days DOUBLE,
           est_percentage_active_days DOUBLE,
           est_share_of_category_time DOUBLE,
           est_share_of_category_session DOUBLE,
           est_share_of_category_bytes DOUBLE,
           est_average_bytes_per_user DOUBLE,
           est_average_bytes_per_session DOUBLE,
           est_percent_of_wifi_total DOUBLE
         )
         STORED BY 'carbondata'
         TBLPROPERTIES(
          'SORT_COLUMNS'='granularity, market_code, device_code, country_code, date, product_id',
          'NO_INVERTED_INDEX'='est_usage_penetration, est_install_penetration, est_open_rate, est_average_active_users, est_total_time, est_total_sessions, est_average_session_per_user, est_average_session_duration, est_average_time_per_user, est_average_active_days, est_percentage_active_days, est_share_of_category_time, est_share_of_category_session, est_share_of_category_bytes, est_average_bytes_per_user, est_average_bytes_per_session, est_percent_of_wifi_total',
          'LOCAL_DICTIONARY_ENABLE'='true',
          'SORT_SCOPE'='LOCAL_SORT',
          'LOCAL_DICTIONARY_THRESHOLD'='1000',
          'LOCAL_DICTIONARY_INCLUDE'='market_code, device_code, granularity, country_code',
          'CACHE_LEVEL'='BLOCKLET',
          'TABLE_BLOCKSIZE'='256',
          'GLOBAL_SORT_PARTITIONS'='1'
         )
        """.stripMargin

    carbon.sql(createSql)

    // Groups by date with granularity and the other dimensions, averaging each of the seventeen
    // measures. Monthly queries that also fix granularity, like the test below, can use it.
    val createTimeSeriesMonthProductTableSql =
      """
          | CREATE DATAMAP IF NOT EXISTS preagg ON TABLE usage_basickpi
          | USING 'timeSeries'
          | DMPROPERTIES (
          | 'EVENT_TIME'='date',
          | 'MONTH_GRANULARITY'='1'
          | )
          | AS SELECT date, granularity, market_code, device_code, country_code, product_id,
          | COUNT(product_id),
          | AVG(est_usage_penetration),AVG(est_install_penetration),AVG(est_open_rate),AVG(est_average_active_users),AVG(est_total_time), AVG(est_total_sessions),AVG(est_average_session_per_user),AVG(est_average_session_duration),AVG(est_average_time_per_user),AVG
          | (est_average_active_days),AVG(est_percentage_active_days),AVG(est_share_of_category_time),AVG(est_share_of_category_session),AVG(est_share_of_category_bytes),AVG(est_average_bytes_per_user),AVG(est_average_bytes_per_session),AVG(est_percent_of_wifi_total)
          | FROM usage_basickpi
          | GROUP BY date, granularity, market_code, device_code, country_code, product_id
      """.stripMargin

    carbon.sql(createTimeSeriesMonthProductTableSql)

    import org.apache.spark.sql.CarbonSession._
    val testSql =
      """
         |SELECT product_id, AVG(est_average_active_users) as average_monthly_active_user
         |FROM usage_basickpi
         |WHERE country_code in ('US') and market_code in ('apple-store') and timeseries(date, 'month') BETWEEN '2013-12-01' AND '2014-03-01' AND product_id in (338137227) AND granularity='monthly'
         |GROUP BY  market_code, country_code, product_id
       """.stripMargin
    // Prints the elapsed milliseconds for the sample query, including printing its rows.
    carbon.time {
      carbon.sql(testSql).show(false)
    }
  }

  /**
   * Acts on the store table that test_ddl creates, not on the tables main loads. It prints the
   * segments of the base table and its datamap child tables, runs a major compaction on each, and
   * then clears stale segments. The child tables are named after the parent table and the datamap,
   * for example store_agg_by_month.
   */
  def store_dml(carbon: SparkSession, logger: Logger) {
    // Show segments
    carbon.sql("""SHOW SEGMENTS FOR TABLE store""").show(false)
    // The store of test_ddl has no day datamap.
    if (carbon.catalog.tableExists("store_agg_by_day")) carbon.sql("""SHOW SEGMENTS FOR TABLE store_agg_by_day""").show(false)
    // test_ddl creates the month and year datamaps on store, so these two child tables are queried
    // without an existence check.
    carbon.sql("""SHOW SEGMENTS FOR TABLE store_agg_by_month""").show(false)
    carbon.sql("""SHOW SEGMENTS FOR TABLE store_agg_by_year""").show(false)

    // Compacting
    carbon.sql("""ALTER TABLE store COMPACT 'major'""").show()
    // The day child table gets the same existence guard as the SHOW above, so it is compacted only
    // where it exists.
    if (carbon.catalog.tableExists("store_agg_by_day")) carbon.sql("""ALTER TABLE store_agg_by_day COMPACT 'major'""").show()
    carbon.sql("""ALTER TABLE store_agg_by_month COMPACT 'major'""").show()
    carbon.sql("""ALTER TABLE store_agg_by_year COMPACT 'major'""").show()
    // Clear stale segments due to successive compaction
    carbon.sql("""CLEAN FILES FOR TABLE store""").show()
    // Run after CLEAN FILES, so the history lists the segments that compaction replaced.
    carbon.sql("""SHOW HISTORY SEGMENTS FOR TABLE store""").show()
  }

  /**
   * Times a series of queries against the store table from test_ddl. One point query reads storev3
   * instead. The big join reads the test table, so test_ddl must have run first. Each block prints
   * its elapsed milliseconds.
   */
  def store_query(carbon: SparkSession) {
    """
       1.
      ./bin/spark-submit --master local[*] --num-executors 1 --executor-cores 2 --executor-memory 3g --driver-memory 3g
      --jars "/opt/spark/libs/postgresql-42.2.5.jar" --conf "spark.cores.max=2" --conf "spark.executor.cores=2"
      --conf "spark.sql.hive.thriftServer.singleSession=true" --conf "hive.server2.thrift.port=11119"
      --class org.apache.carbondata.spark.thriftserver.CarbonThriftServer
      libs/apache-carbondata-1.5.0-SNAPSHOT-bin-spark2.3.1-hadoop2.7.2.jar hdfs://namenode.example:9000/usr/carbon/data

      2.
      ./bin/beeline
      !connect jdbc:hive2://namenode.example:10000

      3.
      SET spark.default.parallelism=2;
      SET spark.sql.shuffle.partitions=2;
      SET spark.sql.cbo.enabled=true;

      DESCRIBE TABLE store;
      |+------------------------+------------+----------+--+
      ||        col_name        | data_type  | comment  |
      |+------------------------+------------+----------+--+
      || market_code            | string     | NULL     |
      || device_code            | string     | NULL     |
      || country_code           | string     | NULL     |
      || category_id            | int        | NULL     |
      || product_id             | bigint     | NULL     |
      || date                   | timestamp  | NULL     |
      || est_free_app_download  | bigint     | NULL     |
      || est_paid_app_download  | bigint     | NULL     |
      || est_revenue            | bigint     | NULL     |
      |+------------------------+------------+----------+--

      DESCRIBE TABLE test;
      |+---------------+------------+----------+--+
      ||   col_name    | data_type  | comment  |
      |+---------------+------------+----------+--+
      || date          | timestamp  | NULL     |
      || country_code  | string     | NULL     |
      || device_code   | string     | NULL     |
      || category_id   | int        | NULL     |
      || metric        | int        | NULL     |
      |+---------------+------------+----------+--+

      SELECT COUNT(*) FROM store;

      SELECT date, market_code, device_code, country_code, category_id, product_id, est_free_app_download, est_paid_app_download, est_revenue
      FROM store
      WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code='EE' AND category_id=100021 AND product_id IN (590416158, 590437560) AND date='2016-09-01';

      SELECT product_id, date, market_code, device_code, country_code, category_id, sum(est_free_app_download)
      FROM store
      WHERE date BETWEEN '2016-09-01' AND '2016-09-03' AND device_code='ios-phone' AND country_code='EE' AND category_id=100021 AND product_id IN (590416158, 590437560)
      GROUP BY date, market_code, device_code, country_code, category_id, product_id;

      SELECT timeseries(date, 'DAY') as day, market_code, device_code, country_code, category_id,
      COUNT(product_id), COUNT(est_free_app_download), COUNT(est_free_app_download), COUNT(est_revenue),
      sum(est_free_app_download), min(est_free_app_download), max(est_free_app_download),
      sum(est_paid_app_download), min(est_paid_app_download), max(est_paid_app_download),
      sum(est_revenue), min(est_revenue), max(est_revenue)
      FROM store WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN')
      GROUP BY timeseries(date, 'DAY'), market_code, device_code, country_code, category_id LIMIT 10;

      SELECT b.market_code, b.country_code, b.category_id, b.downloads_old, b.downloads_new, ( b.downloads_new - b.downloads_old ) * 1.0 / downloads_old AS variance
      FROM
      (
        SELECT c.market_code,  c.country_code,  c.category_id,
        SUM(CASE WHEN c.month BETWEEN '2016-09-01' AND '2016-12-01' THEN c.month_downloads ELSE 0 end) AS downloads_old,
        SUM(CASE  WHEN c.month BETWEEN '2017-09-01' AND '2017-12-01' THEN  c.month_downloads  ELSE 0 end) AS downloads_new
        FROM
        (
          SELECT timeseries(date, 'month') AS month, market_code, country_code, category_id, SUM(est_free_app_download) AS month_downloads
          FROM store
          WHERE timeseries(date, 'month') BETWEEN '2016-01-01' AND '2019-01-01' AND country_code IN ('US', 'JP')
          GROUP BY timeseries(date, 'month'), market_code, country_code, category_id
        ) AS c
        GROUP BY c.market_code, c.country_code, c.category_id
      ) AS b
      ORDER BY variance DESC LIMIT 10;

      SELECT a.day, a.ccode, a.device_code, a.category_id, a.downloads, b.metric
      FROM
        (
          SELECT sum(est_free_app_download) AS downloads, timeseries(date, 'MONTH') as day, cast(country_code as string) as ccode, market_code, device_code, category_id
          FROM store
          WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN') AND category_id IN (100065)
          GROUP BY timeseries(date, 'MONTH'), market_code, device_code, country_code, category_id
        ) AS a
      JOIN
        (
          SELECT cast(country_code as string) as ccode, date, category_id, metric FROM test
        ) AS  b
      ON a.day=b.date AND a.category_id=b.category_id;

      SELECT month, market_code, device_code, country_code, category_id, product_count,
      free_download + paid_download AS download,
      int(round((free_download + paid_download)/product_count)) AS avg_download,
      revenue,
      int(round(revenue/product_count)) AS avg_revenue
      FROM
      (
        SELECT
        timeseries(date, 'DAY') as month, market_code, device_code, country_code, category_id,
        COUNT(product_id) AS product_count,
        SUM(est_free_app_download) as free_download, SUM(est_paid_app_download) AS paid_download,
        SUM(est_revenue) as revenue
        FROM store
        GROUP BY timeseries(date, 'DAY'), market_code, device_code, country_code, category_id
      )
      ORDER BY download
      DESC
      LIMIT 10;

    """.stripMargin
    import org.apache.spark.sql.CarbonSession._
    // A full row count, timed as a baseline for the filtered queries that follow.
    carbon.time {
      carbon.sql("""SELECT COUNT(*) FROM store""").show()
    }

    // Point queries
    carbon.time {
      // A point lookup on storev3 rather than store. It fixes date, device, country and two
      // product ids but not market_code.
      carbon.sql("""
         |SELECT date, market_code, device_code, country_code, category_id, product_id, est_free_app_download, est_paid_app_download, est_revenue
         |FROM storev3
         |WHERE date = '2016-09-01' AND device_code='ios-phone' AND country_code='EE' AND product_id IN (590416158, 590437560)""".stripMargin).show(false)
    }
    // 2 point query
    carbon.time {
      // Grouping by every selected column turns the five-day range into one summed row per day and
      // product.
      carbon.sql("""
         |SELECT product_id, date, market_code, device_code, country_code, category_id, sum(est_free_app_download)
         |FROM store
         |WHERE date BETWEEN '2016-09-01' AND '2016-09-05' AND device_code='ios-phone' AND country_code='EE' AND category_id=100021 AND product_id IN (590416158, 590437560)
         |GROUP BY date, market_code, device_code, country_code, category_id, product_id""".stripMargin).show(false)
    }

    // Aggregation query by month
    carbon.time {
      // Monthly aggregation over the base table. The timeseries(date, 'MONTH') grouping matches
      // the granularity of store's agg_by_month datamap.
      carbon.sql("""SELECT timeseries(date, 'MONTH') AS month, market_code, device_code, country_code, category_id,
         |sum(est_free_app_download) AS free_download, sum(est_paid_app_download) AS paid_download, sum(est_revenue) AS revenue
         |FROM store WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN') AND timeseries(date, 'MONTH') BETWEEN '2016-09-01' AND '2016-09-30'
         |GROUP BY timeseries(date, 'MONTH'), market_code, device_code, country_code, category_id""".stripMargin).show(false)
    }

    // Aggregation query by month and product
    carbon.time {
      // int() narrows each long sum to a 32-bit integer for display, while revenue stays a long.
      carbon.sql("""SELECT product_id, timeseries(date, 'MONTH') AS month, market_code, device_code, country_code, category_id,
         |int(sum(est_free_app_download)) as free_download, int(sum(est_paid_app_download)) AS paid_download, sum(est_revenue) AS revenue
         |FROM store
         |WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN') AND date BETWEEN '2016-09-01' AND '2016-09-30' AND product_id=1000013295
         |GROUP BY timeseries(date, 'MONTH'), market_code, device_code, country_code, category_id, product_id""".stripMargin).show(false)
    }

    // Aggregation query
    carbon.time {
      // Example: old downloads 200 and new 300 give (300 - 200) * 1.0 / 200 = 0.5. If
      // downloads_old is 0, the division yields null, and Spark's descending sort places those
      // rows after every numeric variance.
      carbon.sql("""
        SELECT b.market_code, b.country_code, b.category_id, b.downloads_old, b.downloads_new, ( b.downloads_new - b.downloads_old ) * 1.0 / downloads_old AS variance
        FROM
        (
          SELECT c.market_code,  c.country_code,  c.category_id,
          SUM(CASE WHEN c.month BETWEEN '2016-09-01' AND '2016-12-01' THEN c.month_downloads ELSE 0 end) AS downloads_old,
          SUM(CASE  WHEN c.month BETWEEN '2017-09-01' AND '2017-12-01' THEN  c.month_downloads  ELSE 0 end) AS downloads_new
          FROM
          (
            SELECT timeseries(date, 'month') AS month, market_code, country_code, category_id, SUM(est_free_app_download) AS month_downloads
            FROM store
            WHERE timeseries(date, 'month') BETWEEN '2016-01-01' AND '2019-01-01' AND country_code IN ('US', 'JP')
            GROUP BY timeseries(date, 'month'), market_code, country_code, category_id
          ) AS c
          GROUP BY c.market_code, c.country_code, c.category_id
        ) AS b
        ORDER BY variance DESC LIMIT 10""".stripMargin).show(100, false)
    }

    // Big join query
    carbon.time {
      // The join condition ORs four equalities, so Spark cannot use it as an equi-join key. The
      // planner falls back to a nested-loop style join whose cost grows with the product of both
      // sides.
      carbon.sql("""SELECT a.day, a.country_code, a.device_code, a.category_id, a.free_download, b.metric
         |FROM
         |(
           |SELECT sum(est_free_app_download) AS free_download, timeseries(date, 'DAY') as day, country_code, market_code, device_code, category_id
           |FROM store
           |WHERE market_code='apple-store' AND
           |device_code='ios-phone' AND
           |country_code IN ('US', 'CN') AND
           |category_id IN (100065)
           |GROUP BY
           |timeseries(date, 'DAY'), market_code, device_code, country_code, category_id
         |) AS a
         |JOIN
         |(
          |SELECT * FROM test
         |) AS b
         |ON a.country_code = b.country_code OR a.device_code=b.device_code OR a.day=b.date OR a.category_id=b.category_id""".stripMargin).show(false)
    }
  }

  /**
   * Times the same kinds of queries as store_query against storev3, with added day, month and year
   * aggregations that use timeseries at all three levels. storev3 must already exist from
   * store_ddl2 or store_ddl3, and test must exist for the final join.
   */
  def storev2_query(carbon: SparkSession) {
    import org.apache.spark.sql.CarbonSession._
    carbon.time {
      carbon.sql("""SELECT COUNT(*) FROM storev3""").show()
    }

    // Point queries
    carbon.time {
      carbon.sql("""
         |SELECT date, market_code, device_code, country_code, category_id, product_id, est_free_app_download, est_paid_app_download, est_revenue
         |FROM storev3
         |WHERE market_code='apple-store' AND date = '2016-09-01' AND device_code='ios-phone' AND country_code='EE' AND product_id IN (590416158, 590437560)""".stripMargin).show(false)
    }
    // 2 point query
    carbon.time {
      carbon.sql("""
         |SELECT product_id, date, market_code, device_code, country_code, category_id, sum(est_free_app_download)
         |FROM storev3
         |WHERE date BETWEEN '2016-09-01' AND '2016-09-05' AND device_code='ios-phone' AND country_code='EE' AND category_id=100021 AND product_id IN (590416158, 590437560)
         |GROUP BY date, market_code, device_code, country_code, category_id, product_id""".stripMargin).show(false)
    }

    // Aggregation query
    carbon.time {
      // Daily aggregation over two countries. COUNT(est_free_app_download) appears twice, so the
      // output has two identical count columns.
      carbon.sql("""SELECT timeseries(date, 'DAY') as day, market_code, device_code, country_code, category_id,
         |COUNT(product_id), COUNT(est_free_app_download), COUNT(est_free_app_download), COUNT(est_revenue),
         |sum(est_free_app_download), min(est_free_app_download), max(est_free_app_download),
         |sum(est_paid_app_download), min(est_paid_app_download), max(est_paid_app_download),
         |sum(est_revenue), min(est_revenue), max(est_revenue)
         |FROM storev3 WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN')
         |GROUP BY timeseries(date, 'DAY'), market_code, device_code, country_code, category_id""".stripMargin).show(false)
    }

    // Aggregation query
    carbon.time {
      carbon.sql("""SELECT timeseries(date, 'DAY') as day, market_code, device_code, country_code, category_id,
         |sum(est_free_app_download), sum(est_paid_app_download), sum(est_revenue)
         |FROM storev3 WHERE date BETWEEN '2016-09-01' AND '2016-09-06' AND device_code='ios-phone' AND country_code='EE' AND category_id=100021
         |GROUP BY timeseries(date, 'DAY'), market_code, device_code, country_code, category_id""".stripMargin).show(false)
    }

    // Aggregation query
    carbon.time {
      carbon.sql("""SELECT timeseries(date, 'MONTH') as day, market_code, device_code, country_code, category_id,
         |COUNT(product_id), COUNT(est_free_app_download), COUNT(est_free_app_download), COUNT(est_revenue),
         |sum(est_free_app_download), min(est_free_app_download), max(est_free_app_download),
         |sum(est_paid_app_download), min(est_paid_app_download), max(est_paid_app_download),
         |sum(est_revenue), min(est_revenue), max(est_revenue)
         |FROM storev3 WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN')
         |GROUP BY timeseries(date, 'MONTH'), market_code, device_code, country_code, category_id""".stripMargin).show(false)
    }

    // Aggregation query
    carbon.time {
      // Restricts to one category and a single year bucket. The whole result is at most one row
      // per market, device, country and category.
      carbon.sql("""SELECT timeseries(date, 'YEAR') as day, market_code, device_code, country_code, category_id,
         |COUNT(product_id), COUNT(est_free_app_download), COUNT(est_free_app_download), COUNT(est_revenue),
         |sum(est_free_app_download), min(est_free_app_download), max(est_free_app_download),
         |sum(est_paid_app_download), min(est_paid_app_download), max(est_paid_app_download),
         |sum(est_revenue), min(est_revenue), max(est_revenue)
         |FROM storev3 WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN') AND category_id=100000 AND timeseries(date, 'YEAR')='2018-01-01'
         |GROUP BY timeseries(date, 'YEAR'), market_code, device_code, country_code, category_id""".stripMargin).show(false)
    }

    carbon.time {
      // Example for the averages: free 120 plus paid 30 over 4 products gives 150 / 4 = 37.5.
      // round uses half-up rounding, so int() yields 38. Ordering by download DESC with LIMIT 10
      // keeps the ten busiest day groups.
      carbon.sql("""SELECT
         |month, market_code, device_code, country_code, category_id, product_count, free_download + paid_download AS download, int(round((free_download + paid_download)/product_count)) AS avg_download, revenue, int(round(revenue/product_count)) AS avg_revenue
         |FROM
         |(
         |SELECT
         |timeseries(date, 'DAY') as month, market_code, device_code, country_code, category_id,
         |COUNT(product_id) AS product_count,
         |SUM(est_free_app_download) as free_download, SUM(est_paid_app_download) AS paid_download,
         |SUM(est_revenue) as revenue
         |FROM storev3
         |GROUP BY timeseries(date, 'DAY'), market_code, device_code, country_code, category_id
         |)
         |ORDER BY download
         |DESC
         |LIMIT 10""".stripMargin).show(false)
    }

    // Aggregation query by month
    carbon.time {
      // The month bucket is filtered with BETWEEN on timeseries(date, 'MONTH'), so only the
      // buckets whose month start falls in that range are kept.
      carbon.sql("""SELECT timeseries(date, 'MONTH') AS month, market_code, device_code, country_code, category_id,
         |sum(est_free_app_download) AS free_download, sum(est_paid_app_download) AS paid_download, sum(est_revenue) AS revenue
         |FROM storev3 WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN') AND timeseries(date, 'MONTH') BETWEEN '2016-09-01' AND '2016-09-30'
         |GROUP BY timeseries(date, 'MONTH'), market_code, device_code, country_code, category_id""".stripMargin).show(false)
    }

    // Aggregation query by month and product
    carbon.time {
      carbon.sql("""SELECT product_id, timeseries(date, 'MONTH') AS month, market_code, device_code, country_code, category_id,
         |int(sum(est_free_app_download)) as free_download, int(sum(est_paid_app_download)) AS paid_download, sum(est_revenue) AS revenue
         |FROM storev3
         |WHERE market_code='apple-store' AND device_code='ios-phone' AND country_code IN ('US', 'CN') AND date BETWEEN '2016-09-01' AND '2016-09-30' AND product_id=1000013295
         |GROUP BY timeseries(date, 'MONTH'), market_code, device_code, country_code, category_id, product_id""".stripMargin).show(false)
    }

    // Aggregation query
    carbon.time {
      carbon.sql("""
        SELECT b.market_code, b.country_code, b.category_id, b.downloads_old, b.downloads_new, ( b.downloads_new - b.downloads_old ) * 1.0 / downloads_old AS variance
        FROM
        (
          SELECT c.market_code,  c.country_code,  c.category_id,
          SUM(CASE WHEN c.month BETWEEN '2016-09-01' AND '2016-12-01' THEN c.month_downloads ELSE 0 end) AS downloads_old,
          SUM(CASE  WHEN c.month BETWEEN '2017-09-01' AND '2017-12-01' THEN  c.month_downloads  ELSE 0 end) AS downloads_new
          FROM
          (
            SELECT timeseries(date, 'month') AS month, market_code, country_code, category_id, SUM(est_free_app_download) AS month_downloads
            FROM storev3
            WHERE timeseries(date, 'month') BETWEEN '2016-01-01' AND '2019-01-01' AND country_code IN ('US', 'JP')
            GROUP BY timeseries(date, 'month'), market_code, country_code, category_id
          ) AS c
          GROUP BY c.market_code, c.country_code, c.category_id
        ) AS b
        ORDER BY variance DESC LIMIT 10""".stripMargin).show(100, false)
    }

    // Big join query
    carbon.time {
      // Uses the same OR-based join as in store_query, here against storev3. It needs the test
      // table from test_ddl.
      carbon.sql("""SELECT a.day, a.country_code, a.device_code, a.category_id, a.free_download, b.metric
         |FROM
         |(
         |SELECT sum(est_free_app_download) AS free_download, timeseries(date, 'DAY') as day, country_code, market_code, device_code, category_id
         |FROM storev3
         |WHERE market_code='apple-store' AND
         |device_code='ios-phone' AND
         |country_code IN ('US', 'CN') AND
         |category_id IN (100065)
         |GROUP BY
         |timeseries(date, 'DAY'), market_code, device_code, country_code, category_id
         |) AS a
         |JOIN
         |(
         |SELECT * FROM test
         |) AS b
         |ON a.country_code = b.country_code OR a.device_code=b.device_code OR a.day=b.date OR a.category_id=b.category_id""".stripMargin).show(false)
    }
  }

  /**
   * Rebuilds small sample tables from local CSV files. test gets a day timeseries and a bloom
   * filter. store and usage get month and year or month timeseries and are loaded from CSV.
   * category is also loaded from CSV. Two more tables are filled through LOAD DATA. Each table is
   * dropped first, so re-running starts from empty tables.
   */
  def test_ddl(carbon: SparkSession) = {
    case class Test(date_str: String, country_code: String, device_code: String, category_id: Int, metric: Int)

    carbon.sql("DROP TABLE IF EXISTS test")
    // test has no load in this method. Its rows must come from elsewhere before store_query's join
    // finds matches.
    carbon.sql(
      """CREATE TABLE test(
            date timestamp, country_code string, device_code string, category_id int, metric int
          )
          STORED BY 'carbondata'
          TBLPROPERTIES(
            'SORT_COLUMNS'='date,country_code,device_code,category_id',
            'LOCAL_DICTIONARY_ENABLE'='true',
            'LOCAL_DICTIONARY_INCLUDE'='country_code, device_code',
            'NO_INVERTED_INDEX'='metric',
            'SORT_SCOPE'='LOCAL_SORT',
            'CACHE_LEVEL'='BLOCKLET'
          )
      """.stripMargin)

    // A daily rollup of metric on test. Because the table was just recreated, this CREATE without
    // IF NOT EXISTS runs against a table with no datamaps.
    carbon.sql(
      """
         | CREATE DATAMAP agg_day ON TABLE test
         | USING 'timeSeries'
         | DMPROPERTIES (
         | 'EVENT_TIME'='date',
         | 'DAY_GRANULARITY'='1'
         | )
         | AS SELECT date, country_code, device_code, category_id, SUM(metric), COUNT(metric)
         | FROM test
         | GROUP BY date, country_code, device_code, category_id
    """.stripMargin)

    // A bloom filter across four columns, so equality filters on any of them can skip blocklets
    // that the filter rules out.
    carbon.sql(
      """
         | CREATE DATAMAP IF NOT EXISTS bloomfilter_of_dimensions ON TABLE test
         | USING 'bloomfilter'
         | DMPROPERTIES (
         | 'INDEX_COLUMNS'='device_code, country_code, category_id, date',
         | 'BLOOM_SIZE'='640000',
         | 'BLOOM_FPP'='0.000001',
         | 'BLOOM_COMPRESS'='true'
         | )
      """.stripMargin)

    carbon.sql("DROP TABLE IF EXISTS store")
    // The sample store uses VARCHAR(50) and CHAR(2) columns, a global dictionary on six columns
    // including date and product_id, and GLOBAL_SORT. Its columns match the storeSchema used for
    // the CSV read below.
    val createStoreTableSql =
    """
                                 | CREATE TABLE store(
                                 | market_code VARCHAR(50),
                                 | device_code VARCHAR(50),
                                 | date TIMESTAMP,
                                 | country_code CHAR(2),
                                 | category_id INTEGER,
                                 | product_id LONG,
                                 | download INTEGER
                                 | )
                                 | STORED BY 'carbondata'
                                 | TBLPROPERTIES(
                                 | 'SORT_COLUMNS'='market_code, device_code, country_code, category_id, date',
                                 | 'DICTIONARY_INCLUDE'='market_code, device_code, country_code, category_id, date, product_id',
                                 | 'NO_INVERTED_INDEX'='download',
                                 | 'SORT_SCOPE'='GLOBAL_SORT'
                                 | )
      """.stripMargin

    // The statements go to standard output through print, not to the slf4j logger the loaders use.
    print(createStoreTableSql)
    carbon.sql(createStoreTableSql)

    // Dropping first means the CREATE below, which has no IF NOT EXISTS, never meets an existing
    // datamap of the same name.
    carbon.sql("DROP DATAMAP IF EXISTS agg_by_month ON TABLE store")
    val createTimeSeriesMonthTableSql =
      """
                                           | CREATE DATAMAP agg_by_month ON TABLE store
                                           | USING 'timeSeries'
                                           | DMPROPERTIES (
                                           | 'EVENT_TIME'='date',
                                           | 'MONTH_GRANULARITY'='1')
                                           | AS SELECT date, market_code, device_code, country_code, category_id, product_id, sum(download), count(download), min(download), max(download) FROM store
                                           | GROUP BY date, market_code, device_code, country_code, category_id, product_id
      """.stripMargin
    print(createTimeSeriesMonthTableSql)
    carbon.sql(createTimeSeriesMonthTableSql)

    // The same drop-then-create order as for the month datamap, this time at year granularity.
    carbon.sql("DROP DATAMAP IF EXISTS agg_by_year ON TABLE store")
    val createTimeSeriesYearTableSql =
      """
                                          | CREATE DATAMAP agg_by_year ON TABLE store
                                          | USING 'timeSeries'
                                          | DMPROPERTIES (
                                          | 'EVENT_TIME'='date',
                                          | 'YEAR_GRANULARITY'='1')
                                          | AS SELECT date, market_code, device_code, country_code, category_id, product_id, sum(download), count(download), min(download), max(download) FROM store
                                          | GROUP BY date, market_code, device_code, country_code, category_id, product_id
      """.stripMargin
    print(createTimeSeriesYearTableSql)
    carbon.sql(createTimeSeriesYearTableSql)

    // An explicit schema skips type inference. Its column order has to match the CSV columns, and
    // in the default permissive mode, values that fail to parse become null.
    val storeSchema = StructType(Array(
      StructField("market_code", StringType),
      StructField("device_code", StringType),
      StructField("date", TimestampType),
      StructField("country_code", StringType),
      StructField("category_id", IntegerType),
      StructField("product_id", LongType),
      StructField("download", IntegerType)
    ))

    // header true skips the first line. The timestampFormat lets date-only strings such as
    // yyyy-MM-dd parse into timestamps at midnight.
    val store_df = carbon.read
      .option("header", true)
      .option("timestampFormat", "yyyy-MM-dd")
      .schema(storeSchema)
      .csv("/Users/demo/Documents/store_int_1.csv")

    store_df.show()

    // An append load into store. The datamaps created above are in place, so their child tables
    // are filled from this load.
    store_df.write
      .format("carbondata")
      .option("tableName", "store")
      .option("compress", "true")
      .mode(SaveMode.Append)
      .save()

    carbon.sql("DROP TABLE IF EXISTS category")
    // A two-column lookup table, globally sorted on its dictionary-encoded category_id.
    val createCategoryTableSql =
      """
                                    | CREATE TABLE category(
                                    | category_id INTEGER,
                                    | category_code STRING
                                    | )
                                    | STORED BY 'carbondata'
                                    | TBLPROPERTIES(
                                    | 'SORT_COLUMNS'='category_id',
                                    | 'DICTIONARY_INCLUDE'='category_id',
                                    | 'SORT_SCOPE'='GLOBAL_SORT'
                                    | )
      """.stripMargin

    print(createCategoryTableSql)
    carbon.sql(createCategoryTableSql)

    val categorySchema = StructType(Array(
      StructField("category_id", IntegerType),
      StructField("category_code", StringType)
    ))

    // No timestampFormat is needed, because categorySchema has no timestamp column.
    val category_df = carbon.read
      .option("header", true)
      .schema(categorySchema)
      .csv("/Users/demo/Documents/category.csv")

    category_df.show()

    category_df.write
      .format("carbondata")
      .option("tableName", "category")
      .option("compress", "true")
      .mode(SaveMode.Append)
      .save()

    carbon.sql("DROP TABLE IF EXISTS usage")
    // Has the same shape as the sample store table, with arpu in place of download as the only
    // measure.
    val createUsageTableSql =
      """
                                 | CREATE TABLE usage(
                                 | market_code VARCHAR(50),
                                 | device_code VARCHAR(50),
                                 | date TIMESTAMP,
                                 | country_code CHAR(2),
                                 | category_id INTEGER,
                                 | product_id LONG,
                                 | arpu INTEGER
                                 | )
                                 | STORED BY 'carbondata'
                                 | TBLPROPERTIES(
                                 | 'SORT_COLUMNS'='market_code, device_code, country_code, category_id, date',
                                 | 'DICTIONARY_INCLUDE'='market_code, device_code, country_code, category_id, date, product_id',
                                 | 'NO_INVERTED_INDEX'='arpu',
                                 | 'SORT_SCOPE'='GLOBAL_SORT'
                                 | )
      """.stripMargin

    print(createUsageTableSql)
    carbon.sql(createUsageTableSql)

    // Dropped before creating so the CREATE without IF NOT EXISTS does not meet a datamap of the
    // same name on usage.
    carbon.sql("DROP DATAMAP IF EXISTS agg_by_month ON TABLE usage")
    val createTimeSeriesMonthUsageTableSql =
      """
                                                | CREATE DATAMAP agg_by_month ON TABLE usage
                                                | USING 'timeSeries'
                                                | DMPROPERTIES (
                                                | 'EVENT_TIME'='date',
                                                | 'MONTH_GRANULARITY'='1')
                                                | AS SELECT date, market_code, device_code, country_code, category_id, product_id, sum(arpu), count(arpu), min(arpu), max(arpu) FROM usage
                                                | GROUP BY date, market_code, device_code, country_code, category_id, product_id
      """.stripMargin

    print(createTimeSeriesMonthUsageTableSql)
    carbon.sql(createTimeSeriesMonthUsageTableSql)

    val usageSchema = StructType(Array(
      StructField("market_code", StringType),
      StructField("device_code", StringType),
      StructField("date", TimestampType),
      StructField("country_code", StringType),
      StructField("category_id", IntegerType),
      StructField("product_id", LongType),
      StructField("arpu", IntegerType)
    ))

    // Parsed like the store CSV: a header line is skipped and dates use the yyyy-MM-dd pattern.
    val usage_df = carbon.read
      .option("header", true)
      .option("timestampFormat", "yyyy-MM-dd")
      .schema(usageSchema)
      .csv("/Users/demo/Documents/usage_int.csv")

    usage_df.show()

    usage_df.write
      .format("carbondata")
      .option("tableName", "usage")
      .option("compress", "true")
      .mode(SaveMode.Append)
      .save()

    carbon.sql("DROP TABLE IF EXISTS test_s3_table")
    // LOCATION puts this table's data at the given s3a location instead of under the configured
    // store location.
    carbon.sql("CREATE TABLE IF NOT EXISTS test_s3_table(id string, name string, city string, age Int) STORED BY 'carbondata' LOCATION 's3a://aa-sdk-test2/'")

    // LOAD DATA reads the CSV from HDFS and writes it into the table at its s3a location.
    carbon.sql("LOAD DATA INPATH 'hdfs://localhost:9000/usr/carbon-s3/sample.csv' INTO TABLE test_s3_table")

    // Created with IF NOT EXISTS and never dropped, so each run's LOAD DATA below adds rows on top
    // of the earlier runs.
    carbon.sql("CREATE TABLE IF NOT EXISTS test_table(id string, name string, city string, age Int) STORED BY 'carbondata'")

    carbon.sql("LOAD DATA INPATH '/usr/local/Cellar/apache-spark/2.3.1/sample.csv' INTO TABLE test_table")
  }

  /**
   * Computes city and year subtotals of a five-row sales sample in four equivalent ways: a groupBy
   * union, rollup, SQL GROUPING SETS and cube. Amounts total 550: Warsaw 300, Boston 200 and
   * Toronto 50.
   */
  def test(spark: SparkSession) {
    import spark.implicits._

    val sales = Seq(
      ("Warsaw", 2016, 100),
      ("Warsaw", 2017, 200),
      ("Boston", 2015, 50),
      ("Boston", 2016, 150),
      ("Toronto", 2017, 50)
    ).toDF("city", "year", "amount")

    // One row per city and year, for example Boston 2015 with 50 and Boston 2016 with 150.
    val groupByCityAndYear = sales.groupBy("city", "year") // <-- subtotals (city, year)
      .agg(sum("amount") as "amount")

    // City-only totals: Warsaw 300, Boston 200, Toronto 50. union matches columns by position, so
    // year is placed second as a null literal.
    val groupByCityOnly = sales.groupBy("city") // <-- subtotals (city)
      .agg(sum("amount") as "amount")
      .select($"city", lit(null) as "year", $"amount") // <-- year is null

    // Sorting by city descending gives Warsaw, Toronto, Boston. Within a city, year ascending with
    // nulls last puts the subtotal after that city's years.
    val union = groupByCityAndYear.union(groupByCityOnly)
      .sort($"city".desc_nulls_last, $"year".asc_nulls_last)

    // Gives the same rows as the union plus a grand total of 550 with city and year both null. gid
    // is 0 for city-and-year rows, 1 for city subtotals and 3 for the grand total.
    val rollup = sales.rollup("city", "year")
      // agg with sum on amount column
      .agg(sum("amount") as "amount",
        grouping_id() as "gid") // <-- computes the level of grouping
      .sort($"city".desc_nulls_last, $"year".asc_nulls_last)
      .select("city", "year", "amount", "gid")

    // Registers sales under that name, replacing any view of the same name, so the SQL below can
    // refer to it.
    sales.createOrReplaceTempView("sales")

    // GROUPING SETS with (city, year) and (city) gives the same rows as the union above, with no
    // grand total.
    spark.sql("""
      SELECT city, year, SUM(amount) as amount
      FROM sales
      GROUP BY city, year
      GROUPING SETS ((city, year), (city))
      ORDER BY city DESC NULLS LAST, year ASC NULLS LAST
      """)

    // Adds year-only subtotals to everything rollup gives: 2015 with 50, 2016 with 250 and 2017
    // with 250.
    val cube = sales.cube("city", "year")
      .agg(sum("amount") as "amount")
      .sort($"city".desc_nulls_last, $"year".asc_nulls_last)
  }
}

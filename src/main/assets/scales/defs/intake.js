// 内置量表定义：与 defs-json/intake.json 相同
scaleRuntime.registerDef({
  "id": "intake",
  "title": "综合健康评估表",
  "englishName": "General Health Intake",
  "department": "全科",
  "version": 1,
  "scoringVersion": "1",
  "usage": "请由医护人员与患者一起逐项填写，用于就诊前的综合健康初筛。",
  "visitMode": {
    "label": "就诊类型",
    "options": [
      {
        "value": "first",
        "label": "首诊"
      },
      {
        "value": "followup",
        "label": "复诊"
      }
    ]
  },
  "questions": [
    {
      "id": "visitReason",
      "type": "single",
      "title": "本次就诊原因",
      "required": true,
      "options": [
        {
          "value": "newSymptom",
          "label": "新发不适"
        },
        {
          "value": "checkup",
          "label": "健康体检"
        },
        {
          "value": "other",
          "label": "其他"
        }
      ],
      "optionsByVisit": {
        "first": [
          {
            "value": "newSymptom",
            "label": "新发不适"
          },
          {
            "value": "checkup",
            "label": "健康体检"
          },
          {
            "value": "other",
            "label": "其他"
          }
        ],
        "followup": [
          {
            "value": "recheck",
            "label": "按计划复查"
          },
          {
            "value": "adjustMeds",
            "label": "调整用药"
          },
          {
            "value": "other",
            "label": "其他"
          }
        ]
      }
    },
    {
      "id": "age",
      "type": "number",
      "title": "年龄",
      "required": true,
      "unit": "岁",
      "prefillFrom": "patientAge",
      "number": {
        "min": 0,
        "max": 120,
        "decimal": false
      }
    },
    {
      "id": "basic",
      "type": "group",
      "title": "身高体重",
      "required": true,
      "fields": [
        {
          "key": "height",
          "label": "身高",
          "input": "number",
          "unit": "cm",
          "number": {
            "min": 50,
            "max": 250,
            "decimal": true
          }
        },
        {
          "key": "weight",
          "label": "体重",
          "input": "number",
          "unit": "kg",
          "number": {
            "min": 10,
            "max": 300,
            "decimal": true
          }
        },
        {
          "key": "occupation",
          "label": "职业",
          "input": "text",
          "required": false
        }
      ]
    },
    {
      "id": "smoker",
      "type": "boolean",
      "title": "目前是否吸烟",
      "required": true,
      "options": [
        {
          "value": true,
          "label": "是",
          "score": 1
        },
        {
          "value": false,
          "label": "否",
          "score": 0
        }
      ]
    },
    {
      "id": "cigarettes",
      "type": "number",
      "title": "平均每天吸烟支数",
      "required": true,
      "unit": "支",
      "hideWhen": {
        "questionId": "smoker",
        "notEquals": true
      },
      "number": {
        "min": 1,
        "max": 100,
        "decimal": false
      }
    },
    {
      "id": "symptoms",
      "type": "multi",
      "title": "近一个月有哪些不适？（可多选）",
      "required": true,
      "options": [
        {
          "value": "none",
          "label": "无明显不适",
          "score": 0
        },
        {
          "value": "headache",
          "label": "头痛头晕",
          "score": 1
        },
        {
          "value": "sleep",
          "label": "睡眠差",
          "score": 1
        },
        {
          "value": "pain",
          "label": "身体疼痛",
          "score": 1
        },
        {
          "value": "fatigue",
          "label": "乏力",
          "score": 1
        },
        {
          "value": "other",
          "label": "其他不适",
          "score": 1
        }
      ]
    },
    {
      "id": "pain",
      "type": "slider",
      "title": "疼痛程度（0 无痛 – 10 剧痛）",
      "required": true,
      "number": {
        "min": 0,
        "max": 10,
        "decimal": false
      },
      "slider": {
        "step": 1,
        "minLabel": "无痛",
        "maxLabel": "剧痛"
      },
      "prefillWhen": {
        "when": {
          "questionId": "symptoms",
          "excludes": "pain"
        },
        "value": 0
      }
    },
    {
      "id": "colorTest",
      "type": "image",
      "title": "请患者说出图中色块的颜色",
      "required": true,
      "image": "scales/images/intake_color.png",
      "options": [
        {
          "value": "red",
          "label": "红色"
        },
        {
          "value": "green",
          "label": "绿色"
        },
        {
          "value": "blue",
          "label": "蓝色"
        }
      ]
    },
    {
      "id": "adl",
      "type": "matrix",
      "title": "日常生活能力",
      "required": true,
      "dimension": "adl",
      "headerFields": [
        {
          "key": "assessor",
          "label": "评估人"
        },
        {
          "key": "assessDate",
          "label": "评估日期"
        }
      ],
      "rows": [
        {
          "id": "eat",
          "label": "进食",
          "group": "基本"
        },
        {
          "id": "dress",
          "label": "穿衣",
          "group": "基本"
        },
        {
          "id": "walk",
          "label": "行走",
          "group": "活动"
        }
      ],
      "options": [
        {
          "value": 0,
          "label": "独立完成",
          "score": 0
        },
        {
          "value": 1,
          "label": "需要帮助",
          "score": 1
        },
        {
          "value": 2,
          "label": "完全依赖",
          "score": 2
        }
      ]
    },
    {
      "id": "notes",
      "type": "text",
      "title": "其他补充说明",
      "required": false,
      "requiredWhen": {
        "questionId": "symptoms",
        "includes": "other"
      }
    }
  ],
  "scoring": {
    "dimensions": [
      {
        "id": "total",
        "name": "总分",
        "total": true,
        "ranges": [
          {
            "min": 0,
            "max": 3,
            "label": "低风险",
            "color": "#34C759",
            "conclusion": "整体健康风险较低，按常规随访。"
          },
          {
            "min": 4,
            "max": 7,
            "label": "中风险",
            "color": "#FF9500",
            "conclusion": "存在一定健康风险，建议针对性干预并复评。"
          },
          {
            "min": 8,
            "max": 12,
            "label": "高风险",
            "color": "#FF3B30",
            "conclusion": "健康风险较高，建议尽快专科评估。"
          }
        ]
      },
      {
        "id": "adl",
        "name": "日常生活能力",
        "ranges": [
          {
            "min": 0,
            "max": 1,
            "label": "生活自理",
            "color": "#34C759",
            "conclusion": "日常生活基本自理。"
          },
          {
            "min": 2,
            "max": 4,
            "label": "部分依赖",
            "color": "#FF9500",
            "conclusion": "部分日常活动需要帮助。"
          },
          {
            "min": 5,
            "max": 6,
            "label": "明显依赖",
            "color": "#FF3B30",
            "conclusion": "日常生活明显依赖他人照护。"
          }
        ]
      }
    ],
    "advices": [
      {
        "title": "说明",
        "desc": "本表为综合健康初筛，结果仅供参考，需结合临床判断。"
      }
    ]
  }
});
